/*
 * Binds the achievement catalogue to a list whose rows are dimmed unless their key is in the
 * user's reward set. It then scans the catalogue for the key in the intent, fills the detail panel
 * and scrolls the list to that row. The reward set is fetched once and shared by the adapter and
 * the scan.
 */
package app.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Achievements;
import com.alvatro.cyfr.models.User;

import java.util.Set;

/**
 * The achievements: every one in the catalogue, the user's own marked, and the one named by the
 * extra "key" (from a reward notification) shown at the top.
 */
public class RewardActivity extends ServiceBoundActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reward_activity);
        getSupportActionBar().setTitle(MainApplication.createTitle(getString(R.string.achievements)));

        final Set<String> rewards = User.getRewards();
        ListView list = (ListView) findViewById(R.id.rewards);
        list.setAdapter(new ArrayAdapter<Achievements.Achievement>(this, R.layout.reward_item, Achievements.sAchievements) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are recycled, so every field, alpha included, is set again below and
                // nothing is carried over from an earlier row.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.reward_item, parent, false);
                }
                Achievements.Achievement achievement = getItem(position);
                ((ImageView) view.findViewById(R.id.reward_icon)).setImageResource(achievement.mIcon);
                ((TextView) view.findViewById(R.id.reward_title)).setText(achievement.mTitle);
                ((TextView) view.findViewById(R.id.reward_value)).setText(getString(R.string.reward_points, achievement.mValue));
                // Earned achievements are drawn fully opaque and the others at 40 percent.
                view.setAlpha(rewards.contains(achievement.mKey) ? 1f : 0.4f);
                return view;
            }
        });

        // With no "key" extra, key is null, equals never matches, and the detail panel is not made
        // visible here.
        String key = getIntent().getStringExtra("key");
        for (int i = 0; i < Achievements.sAchievements.size(); i++) {
            Achievements.Achievement achievement = Achievements.sAchievements.get(i);
            if (achievement.mKey.equals(key)) {
                // The detail text is the completed message for an earned achievement and the
                // description otherwise.
                boolean earned = rewards.contains(achievement.mKey);
                ((ImageView) findViewById(R.id.reward_logo)).setImageResource(achievement.mLogo);
                ((TextView) findViewById(R.id.reward_detail_title)).setText(achievement.mTitle);
                ((TextView) findViewById(R.id.reward_detail_text)).setText(earned ? achievement.mCompleted : achievement.mDescription);
                ((TextView) findViewById(R.id.reward_detail_value)).setText(getString(R.string.reward_points, achievement.mValue));
                findViewById(R.id.reward_detail).setVisibility(View.VISIBLE);
                // The loop does not stop at a match, so if keys repeat, the last match fills the
                // panel and sets the selection.
                list.setSelection(i);
            }
        }
    }
}
