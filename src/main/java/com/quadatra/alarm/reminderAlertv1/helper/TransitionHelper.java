/*
 * Builds shared-element pairs for scene-transition animations. The window's status bar and
 * navigation bar backgrounds are looked up in the decor view and added under their own transition
 * names, followed by any pairs the caller gives. getTransitionActivityOptionsCompatBundle turns
 * the result into an options bundle for starting an activity. Below Lollipop it returns an empty
 * Bundle instead.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransitionHelper {

    //add to pair so that this activity does not automaticly overanimate the navbar and the statusbar
    public static Pair<View, String>[] createSafeTransitionParticipants(Activity activity, boolean includeStatusBar, Pair... otherParticipants) {
        View decor = activity.getWindow().getDecorView();
        View statusBar = null;
        // The status bar is looked up only when requested. Either background view can be absent
        // from the decor, and an absent view is left out.
        if (includeStatusBar) {
            statusBar = decor.findViewById(android.R.id.statusBarBackground);
        }
        View navBar = decor.findViewById(android.R.id.navigationBarBackground);

        // Create pairs of transition participants.
        List<Pair> participants = new ArrayList<>(3);
        addNonNullViewToTransitionParticipants(statusBar, participants);
        addNonNullViewToTransitionParticipants(navBar, participants);

        // only add transition participants if there's at least one none-null element
        if (otherParticipants != null && !(otherParticipants.length == 1 && otherParticipants[0] == null)) {
            participants.addAll(Arrays.asList(otherParticipants));
        }
        // With both bars found and two caller pairs, the result holds four pairs: status bar
        // first, then navigation bar, then the caller's pairs in order.
        return (Pair<View, String>[]) participants.toArray(new Pair[participants.size()]);
    }

    private static void addNonNullViewToTransitionParticipants(View view, List<Pair> participants) {
        if (view == null) {
            return;
        }
        participants.add(new Pair<View, String>(view, view.getTransitionName()));
    }

    public static Bundle getTransitionActivityOptionsCompatBundle(Activity activity) {
        if (!AndroidVersionHelper.supportsLollipop()) {
            return new Bundle();
        }

        return ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, createSafeTransitionParticipants(activity, true))
                .toBundle();
    }
}
