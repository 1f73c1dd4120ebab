/*
 * Card is a chat payload with two sides: a front layer and a back layer, each holding text,
 * translations of excerpts and attachments, plus one timer for the whole card. Builder writes text
 * straight into the card but keeps translations and attachments in its own lists. build copies
 * those lists into the layers as arrays and, if a timer was asked for, sets a duration computed
 * from the content. report sums up the builder's content as a JSONObject of flags for each side.
 * repair marks local attachments for upload.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

public class Card extends ChatMessage.BasePayload {
  public enum Side {
    FRONT("Front"),
    BACK("Back");

    String mDisplayName;

    Side(String displayName) {
      mDisplayName = displayName;
    }

    public final String getDisplayName() {
      return mDisplayName;
    }
  }

  /**
   * An attachment is identified by its uri alone: equals and compareTo ignore mimeType and
   * needsUploaded. mimeType is marked JsonIgnore.
   */
  public static final class Attachment implements Parcelable, Comparable {
    public String uri;

    @JsonIgnore
    public String mimeType;

    public boolean needsUploaded = false;

    public Attachment() {}

    public Attachment(String uri, String mimeType) {
      this.uri = uri;
      this.mimeType = mimeType;
    }

    public final void setMimetype(String type) {
      mimeType = type;
    }

    public final String getMimetype() {
      return mimeType;
    }

    /**
     * Any non-null type other than the sticker and location markers counts, so "video/mp4" returns
     * true here, while hasImage instead looks for "image/".
     */
    public final boolean isImage() {
      return mimeType != null
          && !mimeType.equals("application/x-sticker")
          && !mimeType.equals("application/x-location");
    }

    @Override
    public final boolean equals(Object other) {
      if(other == null || !(other instanceof Attachment)) {
        return false;
      } else {
        Attachment _a = (Attachment)other;

        return _a.uri.equals(uri);
      }
    }

    @Override
    public final int describeContents() {
      return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
      // The order of writes must match the reads in the Parcel constructor: uri, mimeType, then
      // needsUploaded as 1 or 0.
      parcel.writeString(uri);
      parcel.writeString(mimeType);
      parcel.writeInt(needsUploaded ? 1 : 0);
    }

    /**
     * Used only by CREATOR, and reads fields in the order writeToParcel wrote them.
     */
    private Attachment(Parcel parcel) {
      uri = parcel.readString();
      mimeType = parcel.readString();
      needsUploaded = parcel.readInt() == 1;
    }

    @Override
    public final int compareTo(Object _other) {
      // Orders by uri, so a sorted set can find an attachment again.
      return uri.compareTo(((Attachment)_other).uri);
    }

    public static final Parcelable.Creator<Attachment> CREATOR =
        new Parcelable.Creator<Attachment>() {
      @Override
      public final Attachment createFromParcel(Parcel parcel) {
        return new Attachment(parcel);
      }

      @Override
      public final Attachment[] newArray(int size) {
        return new Attachment[size];
      }
    };
  }

  public static final class Body {
    @JsonIgnore
    public boolean mRead;

    /**
     * Both layers start non-null, so Builder.setFront and setBack can write mMsg directly.
     */
    public Layer mFront = new Layer();

    public Layer mBack = new Layer();

    /** Zero if no timer, negative once expired. */
    public int mTimer;

    public static final class Layer {
      public String mMsg;

      public Translation[] mTranslations;

      /**
       * Attachments default to an empty array, but mTranslations defaults to null, which
       * getTranslations turns into an empty array.
       */
      public Attachment[] mAttachments = new Attachment[0];
    }
  }

  /**
   * Marks an excerpt of a layer's message by start and length, and carries the alternate text alt
   * for it.
   */
  public static final class Translation {
    /**
     * Orders translations by ascending start. Its equals always returns false, so it never reports
     * itself equal to another object.
     */
    public static final Comparator COMPARE =
        new Comparator<Translation>() {
          @Override
          public final boolean equals(Object _other) {
            return false;
          }

          public final int compare(Translation _r1, Translation _r2) {
            // Subtracts the starts, so starts of 3 and 10 give -7 and the first sorts earlier.
            return _r1.start - _r2.start;
          }
        };

    public Translation(int exerpt_start, int exerpt_len, String _alt) {
      start = exerpt_start;
      len = exerpt_len;
      alt = _alt;
    }

    public Translation() {}

    @JsonIgnore
    public final String getLyngo(String msg) {
      // Returns null when the excerpt falls outside msg. On "abcdef", start 2 and len 4 give
      // "cdef", while len 5 needs 7 chars and gives null.
      return start < 0 || start >= msg.length() || (start + len) > msg.length()
          ? null
          : msg.substring(start, start + len).toLowerCase();
    }

    public int start;

    public int len;

    public String alt;

    public static final String NONE = "[{[NO_TRANSLATION]}]";
  }

  public Body mBody = new Body();

  public Card() {}

  public void setBody(Body _body) {
    mBody = _body;
  }

  public boolean isGroup() {
    // True only for GroupCard instances, which Builder creates for the "groupchat" type.
    return this instanceof GroupCard;
  }

  private Body.Layer getLayer(Side _side) {
    return _side == Side.FRONT ? mBody.mFront : mBody.mBack;
  }

  /**
   * A layer has content if it has non-empty text or at least one attachment. && binds tighter than
   * ||, so each pair is tested on its own.
   */
  private boolean hasMessage(Body.Layer layer) {
    return layer.mMsg != null && layer.mMsg.length() > 0
        || layer.mAttachments != null && layer.mAttachments.length > 0;
  }

  @JsonIgnore
  public String getMessage(Side _side) {
    return getLayer(_side).mMsg;
  }

  public boolean hasMessage() {
    return hasMessage(getLayer(Side.FRONT));
  }

  /**
   * Only front attachments are checked, by the "image/" substring of their type.
   */
  public boolean hasImage() {
    for(Attachment completeAttachment : getAttachments(Side.FRONT)) {
      if (completeAttachment.getMimetype().contains("image/")) {
        return true;
      }
    }
    return false;
  }

  /**
   * A timer of 0 means none. A negative one has expired, and hasTimer still counts it as present.
   */
  public boolean hasExpiredTimer() {
    return mBody.mTimer < 0;
  }

  public boolean hasTimer() {
    return mBody.mTimer != 0;
  }

  @JsonIgnore
  public void setTimer(int timeout) {
    mBody.mTimer = timeout;
  }

  @JsonIgnore
  public int getTimer() {
    return mBody.mTimer;
  }

  public boolean hasBackMessage() {
    return hasMessage(getLayer(Side.BACK));
  }

  public boolean hasTranslations() {
    return getTranslations(Side.FRONT).length > 0 || getTranslations(Side.BACK).length > 0;
  }

  public Translation[] getTranslations(Side _side) {
    final Body.Layer layer = getLayer(_side);

    Translation[] lingos = layer.mTranslations;
    if (lingos == null) lingos = new Translation[0];
    return lingos;
  }

  /**
   * Returns the layer's own array, so changing its elements changes the card.
   */
  public Attachment[] getAttachments(Side _side) {
    return getLayer(_side).mAttachments;
  }

  public boolean repair(Side side) {
    boolean changed = false;
    final Attachment[] attachments = getAttachments(side);
    for(Attachment a : attachments) {
      // Plain attachments whose uri is not an http one are flagged for upload.
      if(!a.mimeType.contains("application/x-")
          && !a.needsUploaded
          && a.uri.indexOf("http") == -1) {
        a.needsUploaded = true;
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Text goes straight into mCard's body, but translations and attachments wait in these lists
   * until build. Call setBody before setFront or setBack, because it replaces the body those
   * setters write into.
   */
  public static final class Builder {
    /**
     * Only decides whether build computes a timer; the duration itself goes into the card's body.
     */
    boolean mTimer;

    ArrayList<Translation> mFrontTranslations = new ArrayList<Translation>();

    ArrayList<Translation> mBackTranslations = new ArrayList<Translation>();

    ArrayList<Attachment> mFrontAttachments = new ArrayList<>();

    ArrayList<Attachment> mBackAttachments = new ArrayList<Attachment>();

    Card mCard;

    /**
     * "groupchat" in any letter case gives a GroupCard; null or any other type gives a plain Card.
     */
    public Builder(String type) {
      if (type != null && "groupchat".equals(type.toLowerCase())) {
        mCard = new GroupCard();
      } else {
        mCard = new Card();
      }
    }

    public final Builder setTimer(boolean v) {
      mTimer = v;
      return this;
    }

    public final Builder setActive(boolean active) {
      mCard.setActive(active);

      return this;
    }

    public final Builder setBody(Body _body) {
      mCard.mBody = _body;

      return this;
    }

    public final Builder setFront(CharSequence s) {
      return setFront(s.toString());
    }

    public final Builder setFront(String s) {
      mCard.mBody.mFront.mMsg = s;
      return this;
    }

    public final Builder setBack(CharSequence s) {
      return setBack(s.toString());
    }

    public final Builder setBack(String s) {
      mCard.mBody.mBack.mMsg = s;
      return this;
    }

    /**
     * Returns false for a null or empty list; otherwise true as soon as one attachment has
     * needsUploaded set.
     */
    private static boolean checkForUpload(ArrayList<Attachment> atts) {
      if(atts == null || atts.size() == 0) {
        return false;
      } else {
        for(Attachment a : atts) {
          if(a.needsUploaded) return true;
        }

        return false;
      }
    }

    public final boolean needsUploaded() {
      return checkForUpload(mFrontAttachments) || checkForUpload(mBackAttachments);
    }

    /**
     * Adds a translation for an excerpt of the lyngo message's text.
     *
     * @param exerpt_start Where in text the exerpt starts.
     * @param exerpt_len Length of the exerpt.
     * @param _text To which _text the exerpt should be translated.
     */
    public final Builder addTranslation(
        Side _side, int exerpt_start, int exerpt_len, String _text) {

      switch (_side) {
        case FRONT:
          mFrontTranslations.add(new Translation(exerpt_start, exerpt_len, _text));
          break;

        case BACK:
          mBackTranslations.add(new Translation(exerpt_start, exerpt_len, _text));
          break;
      }

      return this;
    }

    public final Builder addAttachments(Side _side, String attUri, String mimeType) {

      switch (_side) {
        case FRONT:
          mFrontAttachments.add(new Attachment(attUri, mimeType));
          break;

        case BACK:
          mBackAttachments.add(new Attachment(attUri, mimeType));
          break;
      }

      return this;
    }

    /**
     * Keeps the given list itself, so later addAttachments calls on that side add to the caller's
     * list.
     */
    public final Builder setAttachments(Side _side, ArrayList<Attachment> theAtts) {

      switch (_side) {
        case FRONT:
          mFrontAttachments = theAtts;
          break;

        case BACK:
          mBackAttachments = theAtts;
          break;
      }

      return this;
    }

    /**
     * Turns presence on each side into a label; content on the back only is reported as "hidden".
     */
    private String frontBackBoth(boolean front, boolean back) {
      if (front && back) return "both";
      if (front) return "front";
      if (back) return "hidden";
      return "none";
    }

    /**
     * Text comes from the card, but attachments and translations come from the builder's lists, so
     * the report also covers content added before build. A JSON error is swallowed, and the partly
     * filled object is returned.
     */
    public final JSONObject report(String cardType, boolean isTimed) {
      final JSONObject data = new JSONObject();
      try {
        data.put("type", cardType);
        // TextUtils.isEmpty treats null as empty, so a side that was never set counts as having no
        // text.
        final boolean hasFront = !TextUtils.isEmpty(mCard.getMessage(Side.FRONT));
        final boolean hasBack = !TextUtils.isEmpty(mCard.getMessage(Side.BACK));
        data.put("text", frontBackBoth(hasFront, hasBack));
        final ContentFlags front =
            ContentFlags.forVals(mCard.getMessage(Side.FRONT), mFrontAttachments);
        final ContentFlags back =
            ContentFlags.forVals(mCard.getMessage(Side.BACK), mBackAttachments);
        data.put("photo", frontBackBoth(front.photo, back.photo));
        data.put("location", frontBackBoth(front.location, back.location));
        data.put("sticker", frontBackBoth(front.sticker, back.sticker));
        data.put("emoji", frontBackBoth(front.emoji, back.emoji));
        data.put("lingo", mFrontTranslations.size());
        data.put("hidden lingo", mBackTranslations.size());
        data.put("timed", isTimed);

      } catch (Exception e) {
      }
      return data;
    }

    /**
     * build copies the lists into arrays, so items added afterwards reach the card only if build
     * runs again; each call returns the same Card object.
     */
    public final Card build() {
      if (mCard.mBody != null) {
        final Body.Layer front = mCard.mBody.mFront;
        final Body.Layer back = mCard.mBody.mBack;

        front.mTranslations = mFrontTranslations.toArray(new Translation[0]);
        back.mTranslations = mBackTranslations.toArray(new Translation[0]);
        front.mAttachments = mFrontAttachments.toArray(new Attachment[0]);
        back.mAttachments = mBackAttachments.toArray(new Attachment[0]);

        // Two front attachments plus one back attachment, with the back counting as having
        // content, give 5000 + 5000 + 2500 + 3000 = 15500, under the 20000 cap.
        final int millis =
            5000
                + 2500 * front.mAttachments.length
                + 2500 * back.mAttachments.length
                + (mCard.hasBackMessage() ? 3000 : 0);
        // Without setTimer(true) the timer stays 0, which hasTimer reads as no timer.
        mCard.mBody.mTimer = (mTimer ? Math.min(millis, 20000) : 0);
      }
      return mCard;
    }

    /** Tally of the content kinds on one side of a card. */
    static final class ContentFlags {
      public boolean photo;
      public boolean location;
      public boolean sticker;
      public boolean emoji;

      private ContentFlags() {}

      public static ContentFlags forVals(String msg, ArrayList<Card.Attachment> atts) {
        final ContentFlags flags = new ContentFlags();
        for (Card.Attachment att : atts) {
          flags.location |= "application/x-location".equals(att.getMimetype());
          flags.sticker |= "application/x-sticker".equals(att.getMimetype());
          flags.photo |= att.getMimetype() != null && att.getMimetype().contains("image/");
        }
        // Steps by charCount, so a supplementary character stored as two chars is tested once as a
        // whole code point.
        for (int i = 0; msg != null && i < msg.length(); ) {
          final int cp = Character.codePointAt(msg, i);
          // Code points above 7936 count as emoji.
          flags.emoji |= (cp > 7936);
          i += Character.charCount(cp);
        }
        return flags;
      }
    }
  }

  @Override
  public String toString() {
    // A side with null text prints as "null".
    return getMessage(Side.FRONT) + " " + getMessage(Side.BACK);
  }
}
