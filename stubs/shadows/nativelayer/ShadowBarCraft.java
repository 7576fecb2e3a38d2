/*
 * Stand-in for the game's native layer (libcocos2dcpp, C++ reached through JNI): it implements
 * BarCraft's native methods by recording each call, its name and arguments in order, and logging it,
 * so that a test or a run sees what the game was told.
 */
package nativelayer;

import android.util.Log;

import com.quarenor.bashyourlord.BarCraft;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BarCraft.class)
public class ShadowBarCraft extends ShadowActivity {
	/** Every native call, as "name(arg, arg)", in the order that the game got them. */
	public static final List<String> calls = new ArrayList<>();

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i == 0 ? "" : ", ").append(args[i]);
		}
		calls.add(call.append(')').toString());
		Log.i("cocos2dcpp", call.toString());
	}

	@Implementation
	protected static void nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(
			String userId, String email, String userName, String loginType) {
		record("nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent", userId, email,
				userName, loginType);
	}

	@Implementation
	protected static void nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(int errorCode) {
		record("nativeHandleGamePlayerUseGooglePlusLoginFailedEvent", errorCode);
	}

	@Implementation
	protected static void nativeOnGooglePayFailed() {
		record("nativeOnGooglePayFailed");
	}
}
