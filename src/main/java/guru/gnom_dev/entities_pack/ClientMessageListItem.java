/*
 * Wraps one message entity as a row in a checkable list, where each row is either a message or a
 * date divider. createDivider builds a divider by putting a formatted date into the text and time
 * of a fresh, empty message entity, so list code reads dividers through the same getMessage
 * accessor as messages. Selection state is held per row, not on the message.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;

import guru.gnom_dev.misc.DateUtils;

public class ClientMessageListItem extends IEntity implements ICheckable {
    public boolean isPlanned;
    public static final int ITEM_MESSAGE = 0,
            ITEM_DIVIDER = 1;
    private int itemType;
    private MessageSynchEntity messageEntity;
    private boolean isSelected;
    public boolean noSpace;

    /**
     * The divider's text is the date formatted by DateUtils with the "d MMMM yyyy" pattern, and
     * the raw date is also kept in time so the divider still carries its timestamp.
     */
    public static ClientMessageListItem createDivider(Context context, long date) {
        ClientMessageListItem item = new ClientMessageListItem(new MessageSynchEntity());
        item.itemType = ITEM_DIVIDER;
        item.messageEntity.setText(DateUtils.toShortDateWithToday(context, date, false, "d MMMM yyyy"));
        item.messageEntity.time = date;
        return item;
    }

    public ClientMessageListItem(MessageSynchEntity messageEntity) {
        this.messageEntity = messageEntity;
        itemType = ITEM_MESSAGE;
    }

    public ClientSynchEntity getClient() {
        return messageEntity.getClient();
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public boolean getSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public MessageSynchEntity getMessage() {
        return messageEntity;
    }

    public void setMessage(MessageSynchEntity messageEntity) {
        this.messageEntity = messageEntity;
    }

    @Override
    public String getId() {
        // Null-guarded because setMessage can replace the entity with null; getClient has no such
        // guard and reads the entity directly.
        return messageEntity == null ? null : messageEntity.id;
    }

    @Override
    public String getTitle() {
        return messageEntity == null ? null : messageEntity.getTitle();
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T o) {
        return equals(o);
    }

}
