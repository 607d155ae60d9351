// Stands in for the event callback of Mob's SMS verification-code service (cn.smssdk), which no
// registry serves. See SMSSDK.
package cn.smssdk;

public abstract class EventHandler {

	public abstract void afterEvent(int event, int result, Object data);
}
