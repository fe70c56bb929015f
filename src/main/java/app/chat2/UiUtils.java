/*
 * Converts display units, reads screen size, formats durations and message timestamps, and builds
 * chat room titles for the UI. All methods are static and stateless apart from shared
 * SimpleDateFormat instances created with the default locale when the class loads.
 * formatMessageTime picks a relative or absolute label by comparing the message's calendar day
 * with today and yesterday.
 */
package app.chat2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import app.chat.ChatRoom;

import app.ui.StringIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * UI utilities
 */
public final class UiUtils {

	/**
	 * The locale is fixed when the class loads, so a later change of the device locale does not
	 * reach these formats.
	 */
	public static DateFormat amPmTimeFormat = new SimpleDateFormat("a h:mm", Locale.getDefault());
	public static DateFormat time24Format = new SimpleDateFormat("H:mm", Locale.getDefault());
	public static DateFormat shortDateFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
	public static DateFormat fullDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    /**
     * Convert dp to pixel
     *
     * @param res Android resources object
     * @param dp  DP value
     * @return Scaled DP
     */
    public static float dpToPx(final Resources res, final float dp) {
        final DisplayMetrics dm = res.getDisplayMetrics();
        // Adding 0.5 rounds to the nearest pixel when the caller truncates; for example, 10 dp at
        // density 2.75 gives 28.0, so it truncates to 28.
        return (dp * dm.density) + 0.5f;
    }

    public static float spToPx(final Resources res, final float sp) {
        final DisplayMetrics dm = res.getDisplayMetrics();
        // Uses the scaled density, so the user's font size setting changes the result, unlike
        // dpToPx.
        return sp * dm.scaledDensity;
    }

    public static int getScreenWidth(final Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(final Resources res) {
        return res.getDisplayMetrics().heightPixels;
    }

    /**
     * Reports whether a class of that name can be loaded at run time, without failing when it is
     * absent.
     */
    public static boolean isClassAvailable(final String clazz) {
        try {
            Class.forName(clazz);
            return true;
        } catch (ClassNotFoundException e) {
            // ignore
        }
        return false;
    }

    public static void setTintColor(final AppCompatImageView view, final int color) {
        if (view != null) {
            view.setColorFilter(color);
        }
    }

    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds, formatted as "02:05"; 3725 seconds gives
     * "62:05", since hours are not split out.
     */
    public static String formatDuration(final long durationInSeconds) {
        final int seconds = (int) durationInSeconds % 60;
        final int minutes = (int) durationInSeconds / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Chooses the room name first, then the draft text, then the default title string; for group
     * rooms each choice gets the member count, for example "Team (3)".
     */
    public static String getChatTitle(final Context context, final ChatRoom chatRoom) {
        if (chatRoom == null) return "";

        String memberRoom = "";
        if(chatRoom.getRoomTypeValue().equalsIgnoreCase("group"))
            memberRoom = String.format(Locale.getDefault(), " (%d)", chatRoom.getMembersList().size());

        if(!TextUtils.isEmpty(chatRoom.getNameValue())) {
            return chatRoom.getNameValue() + memberRoom;
        }

        if(!TextUtils.isEmpty(chatRoom.getDraftTextValue())) {
            return chatRoom.getDraftTextValue() + memberRoom;
        }

        return context.getString(StringIds.defaultChatTitle) + memberRoom;
    }

    public static String formatMessageTime(final Context context, final long epochTime) {
        final Calendar messageDate = Calendar.getInstance();
        messageDate.setTimeInMillis(epochTime);
        final Calendar now = Calendar.getInstance();
        // Yesterday is found by going back one calendar day from now, so comparing YEAR and
        // DAY_OF_YEAR also works across month and year boundaries.
        final Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if(now.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) {
            // 오늘 메시지마다 초 단위 계산이 필요할 경우 아래와 같이 처리 가능
            if(System.currentTimeMillis() - epochTime < 60000) {
                return context.getText(StringIds.justNow).toString();
            }
            // Follows the device's 12/24-hour setting, giving for example "14:05", or "PM 2:05"
            // with English AM/PM markers.
            if(android.text.format.DateFormat.is24HourFormat(context)) {
                return time24Format.format(new Date(epochTime));
            }
            return amPmTimeFormat.format(new Date(epochTime));
        } else if(yesterday.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(StringIds.yesterday);
        } else if(now.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)) {
            return shortDateFormat.format(new Date(epochTime));
        }
        return fullDateFormat.format(new Date(epochTime));
    }
}
