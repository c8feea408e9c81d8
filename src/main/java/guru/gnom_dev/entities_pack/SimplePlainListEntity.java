/*
 * A plain list item with an on/off flag, an optional string id and an attached entity, built empty
 * or from an int id, flag and title.
 */
package guru.gnom_dev.entities_pack;

public class SimplePlainListEntity extends PlainListEntityBase {
    public boolean isOn;
    public String idString;
    public IEntity entity;

    public SimplePlainListEntity(){

    }
    public SimplePlainListEntity(int id, boolean isOn, String title){
        this.id = id;
        this.isOn = isOn;
        this.setTitle(title);
    }
}
