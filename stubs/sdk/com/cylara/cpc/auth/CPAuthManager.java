/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CPAuthManager, of which
   the app uses only the TV-provider sign-in callback types. */
package com.cylara.cpc.auth;

import com.cylara.cpc.core.model.MVPD;

public class CPAuthManager {

    private CPAuthManager() {
    }

    public interface CheckAuthenticationStatusCallback {
        void onAuthenticated(MVPD mvpd);

        void onNotAuthenticated(String error);
    }

    public interface LogoutCallback {
        void onLogout();
    }

    public interface GetAuthenticationCallback {
    }

    public interface SetSelectedProviderCallback {
    }

    public interface CancelLogin {
    }
}
