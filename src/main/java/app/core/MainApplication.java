/*
 * Sets up process-wide services when the application starts: the URL stream handler, error
 * reporting, an asset font, the shared Jackson ObjectMapper, type registrations, contact sync and
 * a Picasso singleton with the project's request handlers. The static instance is set first, so
 * later static helpers can reach assets and resources through it. The typeface getters load each
 * font from assets on first use and cache it in a static field. createTitle combines the app name
 * string with one of those fonts. Static callers must not run before onCreate, because instance is
 * null until then.
 */
package app.core;

import com.squareup.okhttp.OkHttpClient;
import android.app.Application;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.alvatro.cyfr.R;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.alvatro.cyfr.models.User;

import java.net.URL;

/**
 * The Application class; configures shared services on start and lazily loads the app's fonts.
 */

public class MainApplication extends Application {
    /**
     * Set in onCreate; getInstance, getAppResources, the typeface getters and createTitle all
     * depend on it.
     */
    private static MainApplication instance;

    /**
     * Created when the class loads but configured only in onCreate, so getMapper hands out an
     * unconfigured mapper before then.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Otto bus; ThreadEnforcer.ANY lets events be posted and handled from any thread.
     */
    public static final Bus eventBus = new Bus(ThreadEnforcer.ANY);
    public static final ActivityTracker activityTracker = new ActivityTracker();

    private static Typeface proximaBold;
    private static Typeface proximaSemibold;
    private static Typeface proximaMedium;
    private static Typeface proximaRegular;
    private static Typeface openSansBold;
    private static Typeface openSansSemibold;
    private static Typeface openSansRegular;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // The JVM accepts a URL stream handler factory only once per process, so this call must
        // stay in the single application onCreate.
        URL.setURLStreamHandlerFactory(new OkHttpClient());
        ErrorReporter.init(this, "YOUR_API_KEY");
        // The font is loaded eagerly, unlike the lazily cached typefaces below.
        TypefaceHolder.typeface = Typeface.createFromAsset(getAssets(), "fonts/cyfrcons.ttf");

        //Configure the Jackson mapper
        mapper.setPropertyNamingStrategy(new SnakeCaseNamingStrategy());
        // Dates are written as text instead of numeric timestamps.
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Properties whose value is null are left out of the JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Type ids in the JSON may only name the app's own classes and java.util collections.
        mapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("app.core.").allowIfSubType("com.alvatro.cyfr.").allowIfSubType("java.util.").build());
        // Objects with no serialisable properties are written as {} instead of raising an error.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // JSON fields with no matching property are skipped instead of failing the whole read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        BaseMessage.registerTypes();
        HistoryRequest.registerTypes();
        ChatMessage.registerTypes();
        ChatMessage.resetInvalidUploads();

        // Sync and the contact resolver are set up only when an account already exists.
        if (User.getAccount() != null) {
            ContentResolver.setSyncAutomatically(User.getAccount(), ContactsContract.AUTHORITY, true);
            ContactResolver.register(this);
        }

        new DictionaryLoadTask().execute();

        // The project's loaders join Picasso's; content:// is the broadest prefix, so it goes last.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .downloader(new UrlConnectionDownloader(this))
                .executor(new WorkerExecutor())
                .addRequestHandler(new ContactPhotoLoader(this))
                .addRequestHandler(new OrientedImageLoader(this))
                .addRequestHandler(new AssetBitmapLoader(this))
                .addRequestHandler(new ContentBitmapLoader(this, "content://"))
                .build());
    }

    /**
     * Returns the single shared mapper, so any change to its configuration affects every caller.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Throws a NullPointerException if called before onCreate has set instance.
     */
    public static Resources getAppResources() {
        return instance.getResources();
    }

    /**
     * Each font getter loads its asset on first call and returns the cached Typeface afterwards;
     * the check is unsynchronised, so two threads racing on the first call may each load the file.
     */
    public static Typeface getProximaBold() {
        if (proximaBold == null) {
            proximaBold = Typeface.createFromAsset(instance.getAssets(), "fonts/ProximaNovaSoft-Bold.otf");
        }

        return proximaBold;
    }

    public static Typeface getProximaSemibold() {
        if (proximaSemibold == null) {
            proximaSemibold = Typeface.createFromAsset(instance.getAssets(), "fonts/ProximaNovaSoft-Semibold.otf");
        }

        return proximaSemibold;
    }

    public static Typeface getProximaMedium() {
        if (proximaMedium == null) {
            proximaMedium = Typeface.createFromAsset(instance.getAssets(), "fonts/ProximaNovaSoft-Medium.otf");
        }

        return proximaMedium;
    }

    public static Typeface getProximaRegular() {
        if (proximaRegular == null) {
            proximaRegular = Typeface.createFromAsset(instance.getAssets(), "fonts/ProximaNovaSoft-Regular.otf");
        }

        return proximaRegular;
    }

    public static Typeface getOpenSansBold() {
        if (openSansBold == null) {
            openSansBold = Typeface.createFromAsset(instance.getAssets(), "fonts/OpenSans-Bold.ttf");
        }

        return openSansBold;
    }

    public static Typeface getOpenSansSemibold() {
        if (openSansSemibold == null) {
            openSansSemibold = Typeface.createFromAsset(instance.getAssets(), "fonts/OpenSans-Semibold.ttf");
        }

        return openSansSemibold;
    }

    public static Typeface getOpenSansRegular() {
        if (openSansRegular == null) {
            openSansRegular = Typeface.createFromAsset(instance.getAssets(), "fonts/OpenSans-Regular.ttf");
        }

        return openSansRegular;
    }

    /**
     * A null title falls back to the launcher app name; the span covers the whole string, so the
     * entire title uses the semibold font.
     */
    public static SpannableString createTitle(String title) {
        if (title == null) {
            title = getInstance().getString(R.string.app_name_launcher);
        }

        SpannableString spannable = new SpannableString(title);
        spannable.setSpan(new TypefaceSpan(MainApplication.getProximaSemibold()), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
