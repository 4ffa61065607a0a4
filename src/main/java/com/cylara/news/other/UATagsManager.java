package com.cylara.news.other;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.cylara.news.NbcNews;
import com.cylara.news.R;
import com.cylara.news.data.room.AlertTagRepository;
import com.cylara.news.data.room.NbcRoomDatabase;
import com.cylara.news.data.room.model.Tag;
import com.cylara.news.utils.Log;
import com.urbanairship.UAirship;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The news-alert topics (push channel tags) this version of the app offers, read from
 * res/xml/news_alert_tags.xml, and their stored copies in the database.
 */
public class UATagsManager {

    private static final String LOG_TAG = UATagsManager.class.getSimpleName();
    private static final String TAG_ELEMENT = "tag";

    private static UATagsManager instance;

    private final Context context;
    private List<Tag> tagsFromXml;
    private boolean isDatabaseSynced;

    private UATagsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UATagsManager getInstance() {
        if (instance == null) {
            instance = new UATagsManager(NbcNews.Companion.getNbcNews());
        }
        return instance;
    }

    /**
     * The topics of this release in the order the file lists them. Each call returns new objects,
     * so callers may change them.
     */
    @NonNull
    public synchronized List<Tag> getTagsFromXml() {
        if (tagsFromXml == null) {
            tagsFromXml = readTags();
        }
        List<Tag> copy = new ArrayList<>();
        for (Tag tag : tagsFromXml) {
            copy.add(new Tag(tag.getId(), tag.getName(), tag.getDisplayName(), tag.getDescription(),
                    tag.isUserPreferenceEnable(), tag.isForThisRelease()));
        }
        return copy;
    }

    /**
     * The stored topics of this release. The first call of a process first writes the topics of
     * the file to the database, each marked enabled when the device is subscribed to its tag, so
     * the first value already lists every topic.
     */
    @NonNull
    public LiveData<List<Tag>> getTagsForThisRelease() {
        final MediatorLiveData<List<Tag>> result = new MediatorLiveData<>();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable observeDatabase = () -> {
            final Set<String> releaseIds = new HashSet<>();
            for (Tag tag : getTagsFromXml()) {
                releaseIds.add(tag.getId());
            }
            result.addSource(new AlertTagRepository().getTagForThisRelease(), tags -> {
                // Topics stored by an earlier release that this one dropped are left out.
                List<Tag> current = new ArrayList<>();
                if (tags != null) {
                    for (Tag tag : tags) {
                        if (releaseIds.contains(tag.getId())) {
                            current.add(tag);
                        }
                    }
                }
                result.setValue(current);
            });
        };
        if (isDatabaseSynced) {
            observeDatabase.run();
        } else {
            new Thread(() -> {
                syncDatabase();
                mainHandler.post(observeDatabase);
            }).start();
        }
        return result;
    }

    private synchronized void syncDatabase() {
        if (isDatabaseSynced) {
            return;
        }
        Set<String> channelTags;
        try {
            channelTags = UAirship.shared().getChannel().getTags();
        } catch (RuntimeException e) {
            channelTags = Collections.emptySet();
        }
        List<Tag> tags = getTagsFromXml();
        for (Tag tag : tags) {
            tag.setUserPreferenceEnable(channelTags.contains(tag.getName()));
            tag.setForThisRelease(true);
        }
        NbcRoomDatabase.Companion.getInstance().tagDao().insert(tags);
        isDatabaseSynced = true;
    }

    @NonNull
    private List<Tag> readTags() {
        List<Tag> tags = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.news_alert_tags);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && TAG_ELEMENT.equals(parser.getName())) {
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");
                    if (id != null && name != null) {
                        tags.add(new Tag(id, name,
                                parser.getAttributeValue(null, "displayName"),
                                parser.getAttributeValue(null, "description"),
                                false, true));
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read the news alert tags: " + e.getMessage());
        } finally {
            parser.close();
        }
        return tags;
    }
}
