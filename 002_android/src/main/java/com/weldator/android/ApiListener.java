package com.weldator.android;

/**
 * Rejection of the mobile key by the token endpoint: after 1000 ms the key is marked INVALID.
 */
class ApiListener implements ApiClient.UnauthorizedCallback {
    final MainModule.ModuleRegistrar registrar;

    ApiListener(MainModule.ModuleRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onUnauthorized() {
        registrar.main.service.getHandler().postDelayed(new UnauthorizedUnregisteredRunnable(this), 1000);
    }
}
