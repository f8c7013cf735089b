/*
 * Stand-in for a ShareSDK social platform (cn.sharesdk.framework): the social service is not rebuilt.
 * followFriend keeps the followed accounts in memory; a first follow of an account completes, a
 * repeat fails, as the service answers for an account already followed.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Platform {

    public static final int ACTION_FOLLOWING_USER = 6;
    private final String name;
    private final Set<String> followed = new HashSet<String>();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void followFriend(String account) {
        if (listener == null) {
            return;
        }
        if (followed.add(account)) {
            listener.onComplete(this, ACTION_FOLLOWING_USER, new HashMap<String, Object>());
        } else {
            listener.onError(this, ACTION_FOLLOWING_USER, new Throwable(account + " is already followed"));
        }
    }
}
