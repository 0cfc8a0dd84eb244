package jp.valdefen.iab;

// 課金処理の結果（Google Play の応答コード：0 成功, 1 キャンセル, 3 利用不可, 6 エラー, 7 所持済み, 8 未所持）
public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
