/*
 * Checks that Fabric kits sort after the kits named in their DependsOn annotation, and that kits
 * with no dependency between them compare as equal.
 */
package io.fabric.sdk.android;

import static org.junit.Assert.assertEquals;

import io.fabric.sdk.android.services.concurrency.DependsOn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KitOrderTest {
    /**
     * A minimal kit whose identifier is its class's simple name and whose background work does
     * nothing.
     */
    static class TestKit extends Kit<Void> {
        @Override
        public String getIdentifier() {
            return getClass().getSimpleName();
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected Void doInBackground() {
            return null;
        }
    }

    static class Base extends TestKit {
    }

    static class Special extends Base {
    }

    /**
     * User depends on Base, so it also sorts after Special, a subclass of Base, as the Special and
     * User comparisons show.
     */
    @DependsOn(Base.class)
    static class User extends TestKit {
    }

    @DependsOn(User.class)
    static class Top extends TestKit {
    }

    @Test
    public void kitsSortAfterWhatTheyDependOn() {
        Kit<?> top = new Top(), user = new User(), special = new Special();
        List<Kit<?>> kits = new ArrayList<>(Arrays.asList(top, user, special));
        Collections.sort(kits);
        assertEquals(Arrays.asList(special, user, top), kits);
        // compareTo gives exactly 1 and -1 here, not just a sign.
        assertEquals(1, user.compareTo(special));
        assertEquals(-1, special.compareTo(user));
        // Special and a plain Base name no dependency either way, so they compare equal even
        // though one extends the other.
        assertEquals(0, new Base().compareTo(special));
    }
}
