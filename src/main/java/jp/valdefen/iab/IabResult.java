/*
 * Holds an unchangeable response code and message. Success means exactly code 0, so every other
 * Play code and every negative local code counts as failure; the message appears only in toString.
 */
package jp.valdefen.iab;

/**
 * 課金処理の結果. 応答コード 0 が成功. 負のコードは IabHelper 自身のエラー.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == IabHelper.RESPONSE_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
