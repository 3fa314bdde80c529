/*
 * Checks that get(context) makes an upper-case UUID once and stores it in Settings.System under
 * the class's own key. Later calls return the stored value upper-cased, and an empty stored value
 * is replaced by a new id.
 */
package jp.co.obraria.app.android.lib.cybirdid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObrariaCommonUserIdTest
{
    private Context context;
    private ContentResolver resolver;
    private String key;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The settings key, taken as the class holds it.
        Field field = ObrariaCommonUserId.class.getDeclaredField("CYID");
        field.setAccessible(true);
        key = (String)field.get(null);
    }

    @Test
    public void getMakesAnUpperCaseIdOnceAndKeepsItInSystemSettings()
    {
        String id = ObrariaCommonUserId.get(context);

        // The UUID form is 8-4-4-4-12 digits, and only the upper-case hex letters A to F are
        // allowed.
        assertTrue(id, id.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        assertEquals(id, Settings.System.getString(resolver, key));
        // A second call returns the stored id, not a new one.
        assertEquals(id, ObrariaCommonUserId.get(context));
    }

    @Test
    public void storedValuesAreReadUpperCaseAndAnEmptyOneIsReplaced()
    {
        Settings.System.putString(resolver, key, "0a1b2c3d-aaaa-bbbb-cccc-0123456789ef");
        // A lower-case stored value is returned upper-cased, e.g. "0a1b…ef" becomes "0A1B…EF".
        assertEquals("0A1B2C3D-AAAA-BBBB-CCCC-0123456789EF", ObrariaCommonUserId.get(context));

        // An empty value counts as missing: a new id is made and written back over it.
        Settings.System.putString(resolver, key, "");
        String id = ObrariaCommonUserId.get(context);
        assertNotEquals("", id);
        assertEquals(id, Settings.System.getString(resolver, key));
    }
}
