/*
 * Builds a fixed catalogue of rewards the user can earn and keeps it in one shared static list.
 * Each entry ties a string key to Android resource ids for its title, two images, description and
 * completion text, plus a point value. The static initializer fills the list once, when the class
 * is first used, so every reader sees the same entries in the same order. Achievement is the entry
 * type. It implements Parcelable, so an entry can travel in an Intent or Bundle and be rebuilt on
 * the other side with its fields intact.
 */
package com.alvatro.cyfr.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvatro.cyfr.R;

import java.util.ArrayList;

public class Achievements {

    /**
     * Filled by the static block below with 44 entries, kept in insertion order. It is a plain
     * list, so finding an entry by key means scanning it and comparing mKey. Because it is public
     * and mutable, anything added or removed here is seen by every caller for the life of the
     * process.
     */
    public static ArrayList<Achievement> sAchievements = new ArrayList<Achievement>();

    //reward keys
    public static final String REGISTRATION = "cyfr:reward:registration";
    /**
     * Every key has the form cyfr:reward:<name>. Each key is copied into its entry's mKey and
     * written into parcels, so editing a constant changes the key that every new entry and parcel
     * carries.
     */
    public static final String FIRST_MESSAGE = "cyfr:reward:firstmessage";
    public static final String PROFILE_PHOTO = "cyfr:reward:profilephoto";
    public static final String FIRST_PHOTO = "cyfr:reward:firstphoto";
    public static final String FIRST_LOCATION = "cyfr:reward:firstlocation";
    public static final String FIRST_STICKER = "cyfr:reward:firststicker";
    public static final String WISHLIST_ADD = "cyfr:reward:wishlistadd";
    public static final String MANUAL_DAZZL = "cyfr:reward:manualdazzl";
    public static final String FIRST_MANUAL_DAZZL = "cyfr:reward:firstmanualdazzl";
    public static final String CREATE_GROUP_CHAT = "cyfr:reward:creategroupchat";
    public static final String TIMER = "cyfr:reward:firsttimer";

    /**
     * Levelled series share one prefix and end in :level:N, with N counting up from 1. The static
     * block gives every level of a series the same point value, images and description; only the
     * title and completion text change from level to level.
     */
    public static final String HIDDEN_MESSAGE_LVL_1 = "cyfr:reward:hiddenmessage:level:1";
    public static final String HIDDEN_MESSAGE_LVL_2 = "cyfr:reward:hiddenmessage:level:2";
    public static final String HIDDEN_MESSAGE_LVL_3 = "cyfr:reward:hiddenmessage:level:3";
    public static final String HIDDEN_MESSAGE_LVL_4 = "cyfr:reward:hiddenmessage:level:4";

    /**
     * Six contact levels, each worth 10 points in the list, so the series totals 60.
     */
    public static final String ADD_CONTACT_LVL_1 = "cyfr:reward:addcontact:level:1";
    public static final String ADD_CONTACT_LVL_2 = "cyfr:reward:addcontact:level:2";
    public static final String ADD_CONTACT_LVL_3 = "cyfr:reward:addcontact:level:3";
    public static final String ADD_CONTACT_LVL_4 = "cyfr:reward:addcontact:level:4";
    public static final String ADD_CONTACT_LVL_5 = "cyfr:reward:addcontact:level:5";
    public static final String ADD_CONTACT_LVL_6 = "cyfr:reward:addcontact:level:6";

    /**
     * Six sent-message levels at 100 points each make 600 for the series, the largest total of any
     * series here; the acronym series comes next at 5 × 100 = 500.
     */
    public static final String SENT_MESSAGE_LVL_1 = "cyfr:reward:sentmessage:level:1";
    public static final String SENT_MESSAGE_LVL_2 = "cyfr:reward:sentmessage:level:2";
    public static final String SENT_MESSAGE_LVL_3 = "cyfr:reward:sentmessage:level:3";
    public static final String SENT_MESSAGE_LVL_4 = "cyfr:reward:sentmessage:level:4";
    public static final String SENT_MESSAGE_LVL_5 = "cyfr:reward:sentmessage:level:5";
    public static final String SENT_MESSAGE_LVL_6 = "cyfr:reward:sentmessage:level:6";

    public static final String SENT_ACRONYM_LVL_1 = "cyfr:reward:sentacronym:level:1";
    public static final String SENT_ACRONYM_LVL_2 = "cyfr:reward:sentacronym:level:2";
    public static final String SENT_ACRONYM_LVL_3 = "cyfr:reward:sentacronym:level:3";
    public static final String SENT_ACRONYM_LVL_4 = "cyfr:reward:sentacronym:level:4";
    public static final String SENT_ACRONYM_LVL_5 = "cyfr:reward:sentacronym:level:5";

    /**
     * Four levels at 50 points each, so the series totals 200, the same as the hidden-message and
     * hidden-content series.
     */
    public static final String HIDDEN_TRANSLATIONS_LVL_1 = "cyfr:reward:hiddentranslations:level:1";
    public static final String HIDDEN_TRANSLATIONS_LVL_2 = "cyfr:reward:hiddentranslations:level:2";
    public static final String HIDDEN_TRANSLATIONS_LVL_3 = "cyfr:reward:hiddentranslations:level:3";
    public static final String HIDDEN_TRANSLATIONS_LVL_4 = "cyfr:reward:hiddentranslations:level:4";

    public static final String HIDDEN_CONTENT_LVL_1 = "cyfr:reward:hiddencontent:level:1";
    public static final String HIDDEN_CONTENT_LVL_2 = "cyfr:reward:hiddencontent:level:2";
    public static final String HIDDEN_CONTENT_LVL_3 = "cyfr:reward:hiddencontent:level:3";
    public static final String HIDDEN_CONTENT_LVL_4 = "cyfr:reward:hiddencontent:level:4";

    /**
     * Five emoji levels at 50 points each total 250.
     */
    public static final String SENT_EMOJI_LVL_1 = "cyfr:reward:sentemoji:level:1";
    public static final String SENT_EMOJI_LVL_2 = "cyfr:reward:sentemoji:level:2";
    public static final String SENT_EMOJI_LVL_3 = "cyfr:reward:sentemoji:level:3";
    public static final String SENT_EMOJI_LVL_4 = "cyfr:reward:sentemoji:level:4";
    public static final String SENT_EMOJI_LVL_5 = "cyfr:reward:sentemoji:level:5";

    static {
        // Runs once when the class is initialized, before the first read of sAchievements, so the
        // list is complete before any caller sees it. Arguments follow the constructor order: key,
        // title, points, icon, logo (the _detail drawable), description and completion text. This
        // entry passes its completion string as both the description and the completion text.
        sAchievements.add(new Achievement(REGISTRATION,
                R.string.registration_title, 25,
                R.drawable.reward_briefingcomplete,
                R.drawable.reward_briefingcomplete_detail,
                R.string.registration_compl,
                R.string.registration_compl));
        sAchievements.add(new Achievement(FIRST_MESSAGE,
                R.string.firstmessage_title, 25,
                R.drawable.reward_licensetotext,
                R.drawable.reward_licensetotext_detail,
                R.string.firstmessage_desc,
                R.string.firstmessage_compl));
        // Point values differ per reward. The ten one-time rewards before the levelled series sum
        // to 25+25+5+25+25+25+5+50+5+1 = 191.
        sAchievements.add(new Achievement(PROFILE_PHOTO,
                R.string.profilephoto_title, 5,
                R.drawable.reward_noguiseneeded,
                R.drawable.reward_noguiseneeded_detail,
                R.string.profilephoto_desc,
                R.string.profilephoto_compl));
        sAchievements.add(new Achievement(FIRST_PHOTO,
                R.string.firstphoto_title, 25,
                R.drawable.reward_mission_imagecapture,
                R.drawable.reward_mission_imagecapture_detail,
                R.string.firstphoto_desc,
                R.string.firstphoto_compl));
        sAchievements.add(new Achievement(FIRST_LOCATION,
                R.string.firstlocation_title, 25,
                R.drawable.reward_mission_geolocate,
                R.drawable.reward_mission_geolocate_detail,
                R.string.firstlocation_desc,
                R.string.firstlocation_compl));
        sAchievements.add(new Achievement(FIRST_STICKER,
                R.string.firststicker_title, 25,
                R.drawable.reward_mission_cryptogram,
                R.drawable.reward_mission_cryptogram_detail,
                R.string.firststicker_desc,
                R.string.firststicker_compl));
        sAchievements.add(new Achievement(WISHLIST_ADD,
                R.string.wishlistadd_title, 5,
                R.drawable.reward_wishlist,
                R.drawable.reward_wishlist_detail,
                R.string.wishlistadd_desc,
                R.string.wishlistadd_compl));
        sAchievements.add(new Achievement(FIRST_MANUAL_DAZZL,
                R.string.firstmanualdazzl_title, 50,
                R.drawable.reward_broadcast,
                R.drawable.reward_broadcast_detail,
                R.string.firstmanualdazzl_desc,
                R.string.firstmanualdazzl_compl));
        sAchievements.add(new Achievement(CREATE_GROUP_CHAT,
                R.string.creategroupchat_title, 5,
                R.drawable.reward_teamleader,
                R.drawable.reward_teamleader_detail,
                R.string.creategroupchat_desc,
                R.string.creategroupchat_compl));
        // Worth 1 point, the lowest value in the list.
        sAchievements.add(new Achievement(TIMER,
                R.string.timer_title, 1,
                R.drawable.reward_selfdestruct,
                R.drawable.reward_selfdestruct_detail,
                R.string.timer_desc,
                R.string.timer_compl));
        // From here on, each levelled series is added in ascending level order, so level N sits
        // directly after level N-1 and a series fills a contiguous run of the list. For example,
        // the four hidden-message levels take indices 10 to 13, right after the ten one-time
        // rewards at 0 to 9.
        sAchievements.add(new Achievement(HIDDEN_MESSAGE_LVL_1,
                R.string.hiddenmessage_level1_title, 50,
                R.drawable.reward_undercoveragent,
                R.drawable.reward_undercoveragent_detail,
                R.string.hiddenmessage_desc,
                R.string.hiddenmessage_level1_compl));
        sAchievements.add(new Achievement(HIDDEN_MESSAGE_LVL_2,
                R.string.hiddenmessage_level2_title, 50,
                R.drawable.reward_undercoveragent,
                R.drawable.reward_undercoveragent_detail,
                R.string.hiddenmessage_desc,
                R.string.hiddenmessage_level2_compl));
        sAchievements.add(new Achievement(HIDDEN_MESSAGE_LVL_3,
                R.string.hiddenmessage_level3_title, 50,
                R.drawable.reward_undercoveragent,
                R.drawable.reward_undercoveragent_detail,
                R.string.hiddenmessage_desc,
                R.string.hiddenmessage_level3_compl));
        sAchievements.add(new Achievement(HIDDEN_MESSAGE_LVL_4,
                R.string.hiddenmessage_level4_title, 50,
                R.drawable.reward_undercoveragent,
                R.drawable.reward_undercoveragent_detail,
                R.string.hiddenmessage_desc,
                R.string.hiddenmessage_level4_compl));
        // The contact levels fill indices 14 to 19.
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_1,
                R.string.addcontact_level1_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level1_compl));
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_2,
                R.string.addcontact_level2_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level2_compl));
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_3,
                R.string.addcontact_level3_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level3_compl));
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_4,
                R.string.addcontact_level4_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level4_compl));
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_5,
                R.string.addcontact_level5_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level5_compl));
        sAchievements.add(new Achievement(ADD_CONTACT_LVL_6,
                R.string.addcontact_level6_title, 10,
                R.drawable.reward_connectionmaker,
                R.drawable.reward_connectionmaker_detail,
                R.string.addcontact_desc,
                R.string.addcontact_level6_compl));
        // The sent-message levels fill indices 20 to 25.
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_1,
                R.string.sentmessage_level1_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level1_compl));
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_2,
                R.string.sentmessage_level2_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level2_compl));
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_3,
                R.string.sentmessage_level3_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level3_compl));
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_4,
                R.string.sentmessage_level4_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level4_compl));
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_5,
                R.string.sentmessage_level5_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level5_compl));
        sAchievements.add(new Achievement(SENT_MESSAGE_LVL_6,
                R.string.sentmessage_level6_title, 100,
                R.drawable.reward_informant,
                R.drawable.reward_informant_detail,
                R.string.sentmessage_desc,
                R.string.sentmessage_level6_compl));
        // The acronym levels fill indices 26 to 30.
        sAchievements.add(new Achievement(SENT_ACRONYM_LVL_1,
                R.string.sentacronym_level1_title, 100,
                R.drawable.reward_covertcommuniqueofficer,
                R.drawable.reward_covertcommuniqueofficer_detail,
                R.string.sentacronym_desc,
                R.string.sentacronym_level1_compl));
        sAchievements.add(new Achievement(SENT_ACRONYM_LVL_2,
                R.string.sentacronym_level2_title, 100,
                R.drawable.reward_covertcommuniqueofficer,
                R.drawable.reward_covertcommuniqueofficer_detail,
                R.string.sentacronym_desc,
                R.string.sentacronym_level2_compl));
        sAchievements.add(new Achievement(SENT_ACRONYM_LVL_3,
                R.string.sentacronym_level3_title, 100,
                R.drawable.reward_covertcommuniqueofficer,
                R.drawable.reward_covertcommuniqueofficer_detail,
                R.string.sentacronym_desc,
                R.string.sentacronym_level3_compl));
        sAchievements.add(new Achievement(SENT_ACRONYM_LVL_4,
                R.string.sentacronym_level4_title, 100,
                R.drawable.reward_covertcommuniqueofficer,
                R.drawable.reward_covertcommuniqueofficer_detail,
                R.string.sentacronym_desc,
                R.string.sentacronym_level4_compl));
        sAchievements.add(new Achievement(SENT_ACRONYM_LVL_5,
                R.string.sentacronym_level5_title, 100,
                R.drawable.reward_covertcommuniqueofficer,
                R.drawable.reward_covertcommuniqueofficer_detail,
                R.string.sentacronym_desc,
                R.string.sentacronym_level5_compl));
        // The translation levels fill indices 31 to 34.
        sAchievements.add(new Achievement(HIDDEN_TRANSLATIONS_LVL_1,
                R.string.hiddentrans_level1_title, 50,
                R.drawable.reward_doubleagent,
                R.drawable.reward_doubleagent_detail,
                R.string.hiddentrans_desc,
                R.string.hiddentrans_level1_compl));
        sAchievements.add(new Achievement(HIDDEN_TRANSLATIONS_LVL_2,
                R.string.hiddentrans_level2_title, 50,
                R.drawable.reward_doubleagent,
                R.drawable.reward_doubleagent_detail,
                R.string.hiddentrans_desc,
                R.string.hiddentrans_level2_compl));
        sAchievements.add(new Achievement(HIDDEN_TRANSLATIONS_LVL_3,
                R.string.hiddentrans_level3_title, 50,
                R.drawable.reward_doubleagent,
                R.drawable.reward_doubleagent_detail,
                R.string.hiddentrans_desc,
                R.string.hiddentrans_level3_compl));
        sAchievements.add(new Achievement(HIDDEN_TRANSLATIONS_LVL_4,
                R.string.hiddentrans_level4_title, 50,
                R.drawable.reward_doubleagent,
                R.drawable.reward_doubleagent_detail,
                R.string.hiddentrans_desc,
                R.string.hiddentrans_level4_compl));
        // The hidden-content levels fill indices 35 to 38.
        sAchievements.add(new Achievement(HIDDEN_CONTENT_LVL_1,
                R.string.hiddencontent_level1_title, 50,
                R.drawable.reward_tripleagent,
                R.drawable.reward_tripleagent_detail,
                R.string.hiddencontent_desc,
                R.string.hiddencontent_level1_compl));
        sAchievements.add(new Achievement(HIDDEN_CONTENT_LVL_2,
                R.string.hiddencontent_level2_title, 50,
                R.drawable.reward_tripleagent,
                R.drawable.reward_tripleagent_detail,
                R.string.hiddencontent_desc,
                R.string.hiddencontent_level2_compl));
        sAchievements.add(new Achievement(HIDDEN_CONTENT_LVL_3,
                R.string.hiddencontent_level3_title, 50,
                R.drawable.reward_tripleagent,
                R.drawable.reward_tripleagent_detail,
                R.string.hiddencontent_desc,
                R.string.hiddencontent_level3_compl));
        sAchievements.add(new Achievement(HIDDEN_CONTENT_LVL_4,
                R.string.hiddencontent_level4_title, 50,
                R.drawable.reward_tripleagent,
                R.drawable.reward_tripleagent_detail,
                R.string.hiddencontent_desc,
                R.string.hiddencontent_level4_compl));
        // The emoji levels fill indices 39 to 43, the last five entries, which gives 44 in total.
        sAchievements.add(new Achievement(SENT_EMOJI_LVL_1,
                R.string.sentemoji_level1_title, 50,
                R.drawable.reward_pokerface,
                R.drawable.reward_pokerface_detail,
                R.string.sentemoji_desc,
                R.string.sentemoji_level1_compl));
        sAchievements.add(new Achievement(SENT_EMOJI_LVL_2,
                R.string.sentemoji_level2_title, 50,
                R.drawable.reward_pokerface,
                R.drawable.reward_pokerface_detail,
                R.string.sentemoji_desc,
                R.string.sentemoji_level2_compl));
        sAchievements.add(new Achievement(SENT_EMOJI_LVL_3,
                R.string.sentemoji_level3_title, 50,
                R.drawable.reward_pokerface,
                R.drawable.reward_pokerface_detail,
                R.string.sentemoji_desc,
                R.string.sentemoji_level3_compl));
        sAchievements.add(new Achievement(SENT_EMOJI_LVL_4,
                R.string.sentemoji_level4_title, 50,
                R.drawable.reward_pokerface,
                R.drawable.reward_pokerface_detail,
                R.string.sentemoji_desc,
                R.string.sentemoji_level4_compl));
        sAchievements.add(new Achievement(SENT_EMOJI_LVL_5,
                R.string.sentemoji_level5_title, 50,
                R.drawable.reward_pokerface,
                R.drawable.reward_pokerface_detail,
                R.string.sentemoji_desc,
                R.string.sentemoji_level5_compl));

    }

    /**
     * One reward definition. Apart from mKey, every field is an int: mValue is the point value and
     * the rest are resource ids, which are resolved against the app's resources when shown.
     * Resource ids are generated at build time, so a parceled entry only makes sense to the same
     * build of the app.
     */
    public static class Achievement implements Parcelable {
        /**
         * Copied from one of the key constants above; it is the only field that identifies an
         * entry independently of resources.
         */
        public String mKey;
        public int mTitle;
        /**
         * Points granted for this reward; across the entries in sAchievements the value ranges
         * from 1 to 100.
         */
        public int mValue;
        /**
         * In every entry built above, mIcon receives the plain drawable and mLogo the matching
         * _detail drawable.
         */
        public int mIcon;
        /**
         * String resource ids. Levels of one series share the same description id, so they show
         * identical description text and differ only in mTitle and mCompleted.
         */
        public int mDescription;
        public int mLogo;
        public int mCompleted;

        /**
         * The parameter order (icon, logo, description, completed) differs from the field
         * declaration order, and the static block relies on this order. Since these are all ints,
         * swapping two parameters would compile but silently mix up the resource ids.
         */
        public Achievement(String key, int title, int value, int icon, int logo, int description, int completed) {
            mKey = key;
            mTitle = title;
            mValue = value;
            mIcon = icon;
            mLogo = logo;
            mDescription = description;
            mCompleted = completed;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Parcel data carries no
         * field names, so any reordered or added field must be mirrored in both methods, or values
         * land in the wrong fields.
         */
        private Achievement(Parcel in) {
            mKey = in.readString();
            mTitle = in.readInt();
            mValue = in.readInt();
            mIcon = in.readInt();
            mLogo = in.readInt();
            mDescription = in.readInt();
            mCompleted = in.readInt();
        }

        /**
         * Android requires this public static CREATOR field on a Parcelable to rebuild instances.
         * createFromParcel delegates to the private constructor, and newArray returns an array of
         * the given size filled with nulls.
         */
        public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {
            @Override
            public Achievement createFromParcel(Parcel in) {
                return new Achievement(in);
            }

            @Override
            public Achievement[] newArray(int size) {
                return new Achievement[size];
            }
        };

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The flags argument is ignored. The string key goes first, then the six ints in the
            // order the Parcel constructor reads them back.
            parcel.writeString(mKey);
            parcel.writeInt(mTitle);
            parcel.writeInt(mValue);
            parcel.writeInt(mIcon);
            parcel.writeInt(mLogo);
            parcel.writeInt(mDescription);
            parcel.writeInt(mCompleted);
        }
    }

}
