package com.weldator.android;

/**
 * Rejection of the module credentials by the token endpoint: the registration is dropped on the
 * service thread.
 */
class ClientAuthListener implements ApiClient.UnauthorizedCallback {
    final MainModule main;
    final ApiClient.ClientCredentialsModel credentials;

    ClientAuthListener(MainModule main, ApiClient.ClientCredentialsModel credentials) {
        this.main = main;
        this.credentials = credentials;
    }

    @Override
    public void onUnauthorized() {
        main.service.getHandler().post(new UnauthorizedRegisteredRunnable(this));
    }
}
