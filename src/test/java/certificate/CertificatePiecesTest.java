package certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.gms.common.Feature;
import com.google.android.gms.dynamic.ObjectWrapper;

/** The Play-services certificate copies: Feature parcels and certificates compared by their bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertificatePiecesTest {

    private static byte[] bytes(int fill) {
        byte[] bytes = new byte[25];
        Arrays.fill(bytes, (byte) fill);
        return bytes;
    }

    private static int computed;

    private static CachedCertificate certificate(final byte[] bytes) {
        return new CachedCertificate(bytes) {
            @Override
            protected byte[] computeBytes() {
                computed++;
                return bytes;
            }
        };
    }

    @Test
    public void parcelItemCreatorReadsAFeature() {
        Parcel parcel = Parcel.obtain();
        new Feature("sign_in", 2, 7L).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Feature copy = (Feature) new ParcelItemCreator().createFromParcel(parcel);
        assertEquals("sign_in", copy.getName());
        assertEquals(7L, copy.getVersion());
    }

    @Test
    public void certificatesAreEqualByTheirBytesAndCacheThem() throws Exception {
        computed = 0;
        CachedCertificate first = certificate(bytes(1));
        assertTrue(first.equals(certificate(bytes(1))));
        assertFalse(first.equals(certificate(bytes(2))));
        assertEquals(Arrays.hashCode(bytes(1)), first.zzc());
        assertTrue(Arrays.equals(bytes(1), (byte[]) ObjectWrapper.unwrap(first.zzd())));
        // first and second computed their bytes once each; the third differed by hash already
        assertEquals(2, computed);
    }
}
