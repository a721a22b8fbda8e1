/*
 * Shows one tutorial page: an image, its text, a radio indicator for the page position, and a
 * forward button. Its values travel in the arguments bundle set in newInstance and are read back
 * in onCreate before the view is built.
 */
package de.brilaro.cewesofort;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class TutorialSlidePageFragment extends Fragment {

    private int mImageId;
    private String mText;
    private int mPostition;

    public static TutorialSlidePageFragment newInstance(int imageId, String text, int position) {
        TutorialSlidePageFragment tutorialFragment = new TutorialSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("imageId", imageId);
        args.putString("text", text);
        args.putInt("position", position);
        // The values are stored as arguments because the fragment manager keeps arguments when it
        // recreates the fragment, unlike fields set directly.
        tutorialFragment.setArguments(args);
        return tutorialFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing imageId falls back to 0. Text and position have no such fallback here.
        mImageId = getArguments().getInt("imageId", 0);
        mText = getArguments().getString("text");
        mPostition = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.content_tutorial, container, false);
        ImageView mImage = rootView.findViewById(R.id.tutorialImage);
        mImage.setImageResource(mImageId);
        TextView mTextView = rootView.findViewById(R.id.tutorialTextView);
        mTextView.setText(mText);
        RadioGroup mRadioBtnGroup = rootView.findViewById(R.id.radioGroup);
        // The radio button at the page's index is checked. This needs at least position + 1
        // children in the group, or getChildAt returns null.
        mRadioBtnGroup.check(mRadioBtnGroup.getChildAt(mPostition).getId());
        FloatingActionButton fab = rootView.findViewById(R.id.tutorialWeiterButton);

        // Position 4 is the last page, matching the activity's finish check, so a checkmark
        // replaces the arrow.
        if (mPostition == 4){
            fab.setImageResource(R.drawable.vector_drawable_checkmark);
        } else {
            fab.setImageResource(R.drawable.vector_drawable_arrow_right);
        }
        return rootView;
    }
}
