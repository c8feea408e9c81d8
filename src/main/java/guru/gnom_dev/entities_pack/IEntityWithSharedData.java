/*
 * Contract supplying the texts, appeal and email addresses used to share an entity.
 */
package guru.gnom_dev.entities_pack;

public interface IEntityWithSharedData {
    String getId();

    String getShareFullText();

    String getShareShortDescription();

    String getAppeal();

    String[] getShareEmail();
}
