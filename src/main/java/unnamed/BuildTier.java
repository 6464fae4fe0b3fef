/*
 * Maps each build tier to a provider class name.
 */
package unnamed;

public enum BuildTier {
    ENG("com.google.android.apps.camera.specialtypes.SpecialTypesProviderEnm"),
    FISHFOOD("com.google.android.apps.camera.specialtypes.SpecialTypesProviderNext"),
    /**
     * DOGFOOD and RELEASE share one class name; only the constant distinguishes them.
     */
    DOGFOOD("com.google.android.apps.camera.specialtypes.SpecialTypesProvider"),
    RELEASE("com.google.android.apps.camera.specialtypes.SpecialTypesProvider");

    public final String providerClassName;

    private BuildTier(String className) {
        this.providerClassName = className;
    }
}
