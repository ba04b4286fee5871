/*
 * Stands in for the registration check of the box's input-method library behind
 * com.hikvision.multiscreen.protocol.utils.VImeManager: it always refuses.
 */
package standin.firmware;

import com.hikvision.multiscreen.protocol.utils.VImeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VImeManager.class)
public class ShadowVImeManager {

	@Implementation
	protected int HI_RegCheck() {
		return -1;
	}
}
