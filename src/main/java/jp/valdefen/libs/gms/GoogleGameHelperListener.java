package jp.valdefen.libs.gms;

/**
 * GoogleGameHelper のコールバック.
 */
public interface GoogleGameHelperListener {
	/**
	 * サインイン失敗.
	 *
	 * @param isSilently        サインイン処理からの失敗
	 * @param explicitRequired  サインイン画面での明示的なサインインが必要
	 */
	void onSignInFailed(boolean isSilently, boolean explicitRequired);

	/** サインイン成功. */
	void onSignInSucceeded();

	/** サインアウト結果. */
	void onSignOutResult(boolean result);

	/** 実績解除結果. */
	void onAchievementUnlocked(String achievementId, boolean result);

	/**
	 * 解除済み実績の同期結果.
	 *
	 * @param jsonArray {"achievementIds": [...]} (失敗時は null)
	 */
	void onUnlockedAchievementSynced(boolean result, String jsonArray);
}
