/*
 * Abstract base that joins the plain list entry fields with Android's Parcelable contract.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcelable;

public abstract class PlainListParcelableEntity extends PlainListEntityBase implements Parcelable {
}
