// Stands in for the callback of Mob's SDK core (com.mob), which no registry serves. See MobSDK.
package com.mob;

public abstract class OperationCallback<T> {

	public abstract void onComplete(T data);

	public abstract void onFailure(Throwable throwable);
}
