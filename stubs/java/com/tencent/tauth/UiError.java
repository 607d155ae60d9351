// Stands in for the error of Tencent's QQ sign-in SDK (com.tencent.tauth), which no registry
// serves. See Tencent.
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
