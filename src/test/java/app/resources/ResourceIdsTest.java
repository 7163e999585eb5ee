package app.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.belrazo.eztalk.R;

/** The literal id in the code still names the string public.xml pins it to. */
public class ResourceIdsTest {
    @Test
    public void literalIdIsTheAppName() {
        assertEquals(R.string.app_name, ResourceIds.appResourceId);
    }
}
