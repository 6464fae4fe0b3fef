/*
 * Checks which BuildTier constants share a provider class name: DOGFOOD matches RELEASE, while ENG
 * differs from FISHFOOD and FISHFOOD differs from RELEASE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BuildTierTest {

    @Test
    public void dogfoodAndReleaseShareTheirProvider() {
        assertEquals(BuildTier.DOGFOOD.providerClassName, BuildTier.RELEASE.providerClassName);
        assertNotEquals(BuildTier.ENG.providerClassName, BuildTier.FISHFOOD.providerClassName);
        assertNotEquals(BuildTier.FISHFOOD.providerClassName, BuildTier.RELEASE.providerClassName);
    }
}
