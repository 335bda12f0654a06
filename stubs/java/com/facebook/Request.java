// Stand-in for the Facebook SDK's Request: the Graph /me request, answered from the user the session signed in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** Delivers the signed-in user on the main thread, or null when the session is not open. */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        // Returns nothing, unlike the SDK's call, which returns its RequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String name = session != null ? session.getUserName() : null;
                // The Response is empty, not the SDK's Graph reply.
                callback.onCompleted(name != null ? new User(name) : null, new Response());
            }
        });
    }

    /** "First Last" gives first and last name; the id is a stable number derived from the name. */
    private static final class User implements GraphUser {
        private final String first;
        private final String last;
        private final String id;

        User(String name) {
            int space = name.indexOf(' ');
            first = space < 0 ? name : name.substring(0, space);
            last = space < 0 ? "" : name.substring(space + 1).trim();
            id = Long.toString(100000000000000L + (name.hashCode() & 0x7fffffffL));
        }

        public String getId() {
            return id;
        }

        public String getFirstName() {
            return first;
        }

        public String getLastName() {
            return last;
        }
    }
}
