/*
 * Contract for objects that convert to an `ExtraSynchEntity` and accept a UID string.
 */
package guru.gnom_dev.entities_pack;

public interface IExtraSynchEntity {
    ExtraSynchEntity toExtraEntity();

    void setUID(String UID);
}
