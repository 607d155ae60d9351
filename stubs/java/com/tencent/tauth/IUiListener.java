// Stands in for the listener of Tencent's QQ sign-in SDK (com.tencent.tauth), which no registry
// serves. See Tencent.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
