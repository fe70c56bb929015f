/*
 * Keeps one process-wide set of UI settings, reached through INSTANCE or getInstance, plus a
 * registry mapping a message key and direction to a numeric view type and its view holder factory.
 * registerViewHolder calls getOrAddIndex, which turns key and direction into a string with
 * formatKey and hands out a new type number for unseen keys, then stores the factory under that
 * type. getIndex and getViewHolder read the two maps back without changing them. The other members
 * are public fields with plain getters and setters, so every caller shares and can change the same
 * values.
 */
package app.ui;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import app.chat2.MessageDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding shared UI configuration: colors, display flags, menu modes
 * and the view holder factories registered per message key and direction.
 */
public class PickerOptions {

    /**
     * Built eagerly when the class is initialised; getInstance returns this same object, so a
     * change made by one caller is seen by all.
     */
    public static final PickerOptions INSTANCE = new PickerOptions();

    /**
     * The fields are public, so they can be changed directly as well as through the setters.
     */
    public boolean showDialog = true;
    public boolean showHaptic;
    public boolean showBottomSheet;
    /**
     * Returned by getListener and replaced by setListener; null until something sets it.
     */
    public ItemViewHolder.Factory listener;
    /**
     * Holds an ItemDecoration despite its name; getItemDecoration returns this field.
     */
    public RecyclerView.ItemDecoration adapter;
    public RecyclerView.ItemDecoration footerAdapter;
    /**
     * Read by isHeaderEnabled; setShowHeader and isShowHeader use the separate showHeader field,
     * so changing one does not change the other.
     */
    public boolean showHeaderFlag;
    /**
     * These three start from DrawableRes constants rather than literal ARGB values like the
     * colours below.
     */
    public int tabColor = DrawableRes.tab_color;
    public int tabSelectedColor = DrawableRes.tab_selected_color;
    public int tabIconColor = DrawableRes.tab_icon_color;
    public int dividerColor = Color.DKGRAY;
    public int selectedTextColor = Color.DKGRAY;
    public int textColor = Color.DKGRAY;
    /**
     * Starts at -1, outside any zero-based position; setSelectedIndex stores whatever it is given,
     * with no range check.
     */
    public int selectedIndex = -1;
    public int paddingSize = 0;
    /**
     * ARGB literals: the top byte is alpha, so 0xFF999999 is an opaque grey.
     */
    public int hintColor = 0xFF999999;
    public int iconColor = 0xFF999999;
    public int accentColor = 0xFF5CB8B2;
    public int backgroundColor = Color.LTGRAY;
    public int columnCount = DrawableRes.column_count;
    public int rowCount = -1;
    public int itemSpacing = -1;
    public int headerColor = 0xFFEC008C;
    public int footerColor = 0xFF999999;
    public int borderColor = Color.WHITE;
    public int shadowColor = Color.BLACK;
    public int rippleColor = 0xFF7B92AD;
    /**
     * The alpha byte of 0xFFFFFF is zero, so read as ARGB this colour is fully transparent.
     */
    public int windowColor = 0xFFFFFF;
    /**
     * Returned by getStickerPackName and replaced by setStickerPackName with no check, so null can
     * be stored.
     */
    public String stickerPackName = "stickers";
    public boolean showHeader = false;
    public boolean showAnimation = false;
    public boolean showFooter = false;
    public boolean enableSound = false;
    public boolean showSearch = false;
    public boolean enableHaptics = false;
    public boolean showDivider = false;
    /**
     * enableAnimation and animationEnabled are separate fields with separate getters; setting one
     * leaves the other as it was.
     */
    public boolean enableAnimation = false;
    public boolean showBorder = false;
    public boolean enableSearch = false;
    public boolean showIcon = false;
    public boolean showTitle = false;
    public boolean showFooterBar = false;
    public boolean showRipple = false;
    public boolean animationEnabled = false;
    public boolean showMenu = false;
    public boolean showWindow = false;
    public boolean showPlaceholder = false;
    /**
     * Independent of showDivider: setShowDivider changes only that field, while isShowDividerFlag
     * reads this one.
     */
    public boolean showDividerFlag = false;
    public LayoutStyle layoutStyle = LayoutStyle.DEFAULT;
    /** View holder factories by assigned view type */
    public Map<Integer, MessageViewHolder.Factory> viewHolderMap = new HashMap<>();
    /** Formatted key to assigned view type */
    public Map<String, Integer> keyIndexMap = new HashMap<>();
    /**
     * 5,000 ms is 5 seconds and delayMillis below is 2 seconds; in this class they are only read
     * through getters.
     */
    public long timeoutMillis = 5000L;
    public long delayMillis = 2000L;
    public int retryCount = 1500;
    public boolean showShadowFlag = false;
    public boolean showIdleFlag = false;
    /**
     * Enum defaults; the enum types are declared at the end of this class.
     */
    public PickerMode pickerMode = PickerMode.Default;
    public MenuMode menuMode = MenuMode.Default;
    /**
     * getNameIndexMap hands out this same map object, so changes made by callers alter the shared
     * state.
     */
    public HashMap<String, Integer> nameIndexMap = new HashMap<>();
    /**
     * getNameList returns this same list object, so additions by one caller are seen by every
     * other.
     */
    public List<String> nameList = new ArrayList<>();
    public int defaultColor = DrawableRes.default_color;
    public boolean showBackground = false;
    public int defaultSize = DrawableRes.default_size;
    public int initialIndex = -1;
    public MenuType menuType = MenuType.WithMessageMenuType;
    /** Room list features: the long-press entries, the invitation rows and the archived rooms. */
    public boolean pinEnabled = true;
    public boolean muteEnabled = true;
    public boolean hideEnabled = true;
    public boolean folderEnabled = true;
    public boolean tagEnabled = true;
    public boolean invitationListEnabled = true;
    public boolean showArchivedRooms = true;
    /** Message rows: features on; colours 0 keep the layout's. */
    public boolean prioritySortEnabled = true;
    public boolean videoCallEnabled = true;
    public boolean editEnabled = true;
    public boolean letterAvatarEnabled = true;
    public boolean messageGroupingEnabled = true;
    public boolean replyTextColorFixed = false;
    public int timeTextColor = 0;
    public int senderNameColor = 0xFF616161;
    public int readTextColor = 0xFF757575;
    public int highlightBackgroundColor = 0xFFFFEB3B;
    public int announcementTextColor = 0;

    /**
     * Format key with direction
     * 
     * @param key Message key
     * @param direction Message direction
     * @return Formatted key
     */
    public static final String formatKey(String key, MessageDirection direction) {
        // Joins the key and the direction's constant name with a colon, e.g. key "text" gives
        // "text:" followed by that name. A null direction makes name() throw NullPointerException,
        // while a null key is formatted as the text "null".
        return String.format("%s:%s", new Object[]{key, direction.name()});
    }

    /**
     * Get singleton instance
     * 
     * @return PickerOptions instance
     */
    public static PickerOptions getInstance() {
        return INSTANCE;
    }

    public int getTabSelectedColor() {
        return this.tabSelectedColor;
    }

    public void setEnableHaptics(boolean z) {
        enableHaptics = z;
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public LayoutStyle getLayoutStyle() {
        return this.layoutStyle;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        // Returns the field named adapter, which holds an ItemDecoration.
        return this.adapter;
    }

    public void setShowAnimation(boolean z) {
        this.showAnimation = z;
    }

    public RecyclerView.ItemDecoration getFooterAdapter() {
        return this.footerAdapter;
    }

    public void setEnableSound(boolean z) {
        this.enableSound = z;
    }

    public ItemViewHolder.Factory getListener() {
        return this.listener;
    }

    public void setStickerPackName(String str) {
        this.stickerPackName = str;
    }

    public int getHeaderColor() {
        return this.headerColor;
    }

    public int getAccentColor() {
        return this.accentColor;
    }

    public String getStickerPackName() {
        return this.stickerPackName;
    }

    public PickerMode getPickerMode() {
        return this.pickerMode;
    }

    public List<String> getNameList() {
        return this.nameList;
    }

    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public boolean isAnimationEnabled() {
        return this.animationEnabled;
    }

    public boolean isEnableAnimation() {
        return this.enableAnimation;
    }

    public boolean isShowShadowFlag() {
        return this.showShadowFlag;
    }

    public boolean isShowIdleFlag() {
        return this.showIdleFlag;
    }

    public boolean isShowIcon() {
        return this.showIcon;
    }

    public boolean isShowBottomSheet() {
        return this.showBottomSheet;
    }

    public boolean isHeaderEnabled() {
        return this.showHeaderFlag;
    }

    public boolean isShowDivider() {
        return this.showDivider;
    }

    public boolean isShowBackground() {
        return this.showBackground;
    }

    public boolean isShowTitle() {
        return this.showTitle;
    }

    public boolean isShowHaptic() {
        return this.showHaptic;
    }

    public boolean isShowRipple() {
        return this.showRipple;
    }

    public boolean isShowWindow() {
        return this.showWindow;
    }

    public boolean isShowMenu() {
        return this.showMenu;
    }

    public boolean isPinEnabled() {
        return this.pinEnabled;
    }

    public boolean isMuteEnabled() {
        return this.muteEnabled;
    }

    public boolean isHideEnabled() {
        return this.hideEnabled;
    }

    public boolean isFolderEnabled() {
        return this.folderEnabled;
    }

    public boolean isTagEnabled() {
        return this.tagEnabled;
    }

    public boolean isInvitationListEnabled() {
        return this.invitationListEnabled;
    }

    public boolean isShowArchivedRooms() {
        return this.showArchivedRooms;
    }

    public boolean isVideoCallEnabled() {
        return this.videoCallEnabled;
    }

    public boolean isPrioritySortEnabled() {
        return this.prioritySortEnabled;
    }

    public boolean isEditEnabled() {
        return this.editEnabled;
    }

    public boolean isLetterAvatarEnabled() {
        return this.letterAvatarEnabled;
    }

    public boolean isMessageGroupingEnabled() {
        return this.messageGroupingEnabled;
    }

    public boolean isReplyTextColorFixed() {
        return this.replyTextColorFixed;
    }

    public int getTimeTextColor() {
        return this.timeTextColor;
    }

    public int getSenderNameColor() {
        return this.senderNameColor;
    }

    public int getReadTextColor() {
        return this.readTextColor;
    }

    public int getHighlightBackgroundColor() {
        return this.highlightBackgroundColor;
    }

    public int getAnnouncementTextColor() {
        return this.announcementTextColor;
    }

    public int getTabIconColor() {
        return this.tabIconColor;
    }

    public boolean isShowDialog() {
        return this.showDialog;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public boolean isEnableSearch() {
        return this.enableSearch;
    }

    public int getIconColor() {
        return this.iconColor;
    }

    public boolean isEnableHaptics() {
        return this.enableHaptics;
    }

    public int getWindowColor() {
        return this.windowColor;
    }

    public boolean isShowSearch() {
        return this.showSearch;
    }

    public int getItemSpacing() {
        return this.itemSpacing;
    }

    public boolean isShowHeader() {
        return this.showHeader;
    }

    /**
     * Get index for key and direction
     * 
     * @param key Message key
     * @param direction Message direction
     * @return Index or -1 if not found
     */
    public int getIndex(String key, MessageDirection direction) {
        String fullKey = formatKey(key, direction);
        
        // Lookup only: unlike getOrAddIndex it never adds a key, and returns -1 for a key and
        // direction that were never registered.
        if (keyIndexMap.containsKey(fullKey)) {
            return keyIndexMap.get(fullKey).intValue();
        }
        
        return -1;
    }

    public boolean isShowFooter() {
        return this.showFooter;
    }

    public int getInitialIndex() {
        return this.initialIndex;
    }

    public boolean isShowAnimation() {
        return this.showAnimation;
    }

    public int getDefaultColor() {
        return this.defaultColor;
    }

    public boolean isEnableSound() {
        return this.enableSound;
    }

    public int getSelectedTextColor() {
        return this.selectedTextColor;
    }

    public boolean isShowPlaceholder() {
        return this.showPlaceholder;
    }

    public boolean isShowDividerFlag() {
        return this.showDividerFlag;
    }

    public int getTabColor() {
        return this.tabColor;
    }

    public boolean isShowBorder() {
        return this.showBorder;
    }

    public HashMap<String, Integer> getNameIndexMap() {
        return this.nameIndexMap;
    }

    public boolean isShowFooterBar() {
        return this.showFooterBar;
    }

    public MenuMode getMenuMode() {
        return this.menuMode;
    }

    /**
     * Get or add index for key and direction
     * 
     * @param key Message key
     * @param direction Message direction
     * @return Existing or new index
     */
    public int getOrAddIndex(String key, MessageDirection direction) {
        String fullKey = formatKey(key, direction);
        
        // A key already seen keeps its number, so repeated calls with the same key and direction
        // return the same type.
        if (keyIndexMap.containsKey(fullKey)) {
            return keyIndexMap.get(fullKey).intValue();
        }
        
        // New types start at 35 and grow by one per new key: the first key gets 35, the second 36.
        // While keys are only added, the map size keeps each new number distinct from earlier
        // ones.
        int index = keyIndexMap.size() + 35;
        keyIndexMap.put(fullKey, Integer.valueOf(index));
        return index;
    }

    public int getPlaceholder() {
        // -1: no placeholder image.
        return -1;
    }

    /**
     * Register view holder factory
     * 
     * @param key Message key
     * @param direction Message direction
     * @param factory View holder factory
     * @return Assigned type
     */
    public int registerViewHolder(String key, MessageDirection direction,
            MessageViewHolder.Factory factory) {
        // Registering the same key and direction again reuses the type and replaces the earlier
        // factory.
        int type = getOrAddIndex(key, direction);
        viewHolderMap.put(type, factory);
        return type;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setIconColor(int i) {
        // Replaces the 0xFF999999 default; the colour is stored exactly as given.
        this.iconColor = i;
    }

    public int getDefaultSize() {
        return this.defaultSize;
    }

    public void setWindowColor(int i) {
        this.windowColor = i;
    }

    public int getShadowColor() {
        return this.shadowColor;
    }

    public void setItemSpacing(int spacing) {
        // Stores any value, including the -1 the field starts at.
        itemSpacing = spacing;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public void setSelectedTextColor(int i) {
        this.selectedTextColor = i;
    }

    public int getHintColor() {
        return this.hintColor;
    }

    public void setTabColor(int i) {
        tabColor = i;
    }

    public MenuType getMenuType() {
        return this.menuType;
    }

    public void setSelectedIndex(int i) {
        this.selectedIndex = i;
    }

    /**
     * Padding size
     * 
     * @return Padding size
     */
    public int getPaddingSize() {
        return this.paddingSize;
    }

    public void setShowDivider(boolean z) {
        showDivider = z;
    }

    /**
     * Get view holder factory by type
     * 
     * @param type View type
     * @return Factory or null
     */
    public MessageViewHolder.Factory getViewHolder(int type) {
        // HashMap.get returns null for a type never registered, which includes the -1 that
        // getIndex returns for unknown keys.
        return viewHolderMap.get(type);
    }

    public void setTabSelectedColor(int i) {
        tabSelectedColor = i;
    }

    public long getDelayMillis() {
        return this.delayMillis;
    }

    public void setShowMenu(boolean z) {
        showMenu = z;
    }

    public int getDividerColor() {
        return this.dividerColor;
    }

    public void setListener(ItemViewHolder.Factory factory) {
        this.listener = factory;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setAccentColor(int i) {
        // Overrides the 0xFF5CB8B2 default that getAccentColor returns.
        this.accentColor = i;
    }

    /** Menu type enumeration */
    public enum MenuType {
        /** With message menu type */
        WithMessageMenuType,
        /** Android dialog */
        AndroidDialog,
        /** UI menu controller */
        UIMenuController,
        /** Bottom sheet */
        BottomSheet
    }

    /** Menu mode enumeration */
    public enum MenuMode {
        /** Default menu */
        Default,
        /** UI menu controller */
        UIMenuController
    }

    /** Picker mode enumeration */
    public enum PickerMode {
        /** Default mode */
        Default,
        /** Multiple selection mode */
        Multiple
    }

    /** Layout style enumeration */
    public enum LayoutStyle {
        /** Default layout */
        DEFAULT,
        /** Simple layout */
        SIMPLE
    }
}
