/*
 * Robolectric tests of three behaviours of the app's views and image loading. AspectRatioImageView
 * is sized from a 200x100 drawable, both alone and under an ancestor it takes as its anchor.
 * DetachingRecyclerView loses its adapter when it is taken out of a window. Glide picks up the
 * decode format configured for the app. The helpers build views from attribute sets and turn a
 * measured size into one "WxH" string, so each expectation compares a single value.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /**
     * The application context from Robolectric is enough for views that are measured without being
     * attached to an activity.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Setting widthRatio also sets anchorView to the android content id. Every view gets a 200x100
     * bitmap, so the 2:1 ratio drives each expected height and width below.
     */
    AspectRatioImageView imageView(String match, String widthRatio)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMatch, match);
        if (widthRatio != null)
        {
            attrs.addAttribute(R.attr.anchorView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    String measure(View view, int widthSpec, int heightSpec)
    {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable()
    {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // With only the width fixed, the height follows the drawable: 300 * 100 / 200 = 150.
        assertEquals("300x150", measure(imageView("width", null), exactly300, unspecified));
        // With only the height fixed, the width grows from the unspecified spec to 300 * 200 / 100
        // = 600.
        assertEquals("600x300", measure(imageView("height", null), unspecified, exactly300));
        // With both sizes fixed at 300, the expectation keeps the width and shrinks the height to
        // 150.
        assertEquals("300x150", measure(imageView("width|height", null), exactly300, exactly300));

        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(android.R.id.content);
        AspectRatioImageView anchored = imageView("width|height", "0.5");
        anchor.addView(anchored);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The expected 200 is 0.5 of the 400 width on the anchor's layout params, not 0.5 of the
        // 300 spec, and the height of 100 follows the 2:1 ratio.
        assertEquals("200x100", measure(anchored, exactly300, exactly300));

        // With no ancestor of the anchor's id, the walk ends at the window and the spec's limits stay
        AspectRatioImageView unanchored = imageView("width|height", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager()
                .addView(unanchored, new WindowManager.LayoutParams());
        assertEquals("300x150", measure(unanchored, exactly300, exactly300));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        // setup() drives the activity far enough that setContentView puts the recycler into a
        // window, so the later removal is a detach from that window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A single item with a bare TextView is enough, because the test only checks whether any
        // adapter is still set.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());

        ((ViewGroup) recycler.getParent()).removeView(recycler);

        // Removing the recycler from its parent took it out of the window, and the adapter is now
        // gone.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception
    {
        // The private field is read by reflection, and the test fails with NoSuchFieldException if
        // Glide has no field of that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);

        // Glide.get builds the singleton for this context, so the value read here is the one the
        // app's configuration applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }
}
