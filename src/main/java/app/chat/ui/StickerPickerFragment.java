/*
 * Fragment that shows a four-column grid of sticker images listed from an asset folder named by
 * PickerOptions, above a horizontal strip of category icons. onCreateView inflates the layout and
 * finds both RecyclerViews, onViewCreated hides the strip in Default mode, and onStart builds both
 * adapters once and fills them. Tapping a sticker passes its bare asset file name to the listener
 * given to setStickerListener. Tapping a category reloads the grid: the full pack for even
 * positions, nothing for odd ones. The sticker listener is copied into the adapter only when the
 * adapter is first created, so setStickerListener must run before the first onStart.
 */
package app.chat.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.IMKit;

import app.ui.DrawableRes;
import app.ui.PickerOptions;
import app.ui.GlideHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chat2.UiUtils;

public class StickerPickerFragment extends Fragment
{
    public View rootView;
    public RecyclerView categoryRecycler;
    public RecyclerView stickerRecycler;
    public AssetStickerAdapter stickerAdapter;
    public ResourceStickerAdapter resourceAdapter;
    public OnStickerSelectedListener stickerListener;

    /**
     * Six icons listed twice, giving twelve strip entries; each icon sits at two positions of the
     * same parity, so both copies give the same grid.
     */
    public final int[] resourceIds = {
            DrawableRes.first_category_icon,
            DrawableRes.second_category_icon,
            DrawableRes.third_category_icon,
            DrawableRes.fourth_category_icon,
            DrawableRes.fifth_category_icon,
            DrawableRes.sixth_category_icon,
            DrawableRes.first_category_icon,
            DrawableRes.second_category_icon,
            DrawableRes.third_category_icon,
            DrawableRes.fourth_category_icon,
            DrawableRes.fifth_category_icon,
            DrawableRes.sixth_category_icon,
    };

    /**
     * The arguments bundle is empty; a fragment built here carries no settings of its own and
     * reads everything from PickerOptions.
     */
    public static StickerPickerFragment newInstance()  {
        IMKit.logDebug("IMStickerPicker", "newInstance");
        Bundle args = new Bundle();

        StickerPickerFragment fragment = new StickerPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        IMKit.logDebug("IMStickerPicker", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        IMKit.logDebug("IMStickerPicker", "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(app.ui.LayoutRes.fragment_sticker_picker, container, false);

        stickerRecycler = rootView.findViewById(app.ui.ViewIds.sticker_list);
        categoryRecycler = rootView.findViewById(app.ui.ViewIds.category_list);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IMKit.logDebug("IMStickerPicker", "onStart");

        // The adapter survives repeated onStart calls, and the listener is copied only here, so a
        // later setStickerListener does not reach it.
        if (stickerAdapter == null)
        {
            stickerAdapter = new AssetStickerAdapter(getContext());
            stickerAdapter.listener = stickerListener;
        }

        int screenWidth = UiUtils.getScreenWidth(getResources());
        // Integer division gives a quarter of the screen width, for example 1080 px gives 270 px
        // cells and 1081 px also gives 270. itemSize is read only in onCreateViewHolder, so
        // holders made before a width change keep their old size.
        int imageSize = screenWidth/4;
        stickerAdapter.itemSize = imageSize;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        stickerRecycler.setLayoutManager(gridLayoutManager);
        stickerRecycler.setAdapter(stickerAdapter);

        try
        {
            // AssetManager.list returns names relative to the folder, not full paths;
            // onBindViewHolder adds the prefix.
            String[] stickers = getContext().getAssets()
                .list(PickerOptions.getInstance().getStickerPackName());
            for (String sticker : stickers)
                IMKit.logDebug("IMStickerPicker", "sticker = " + sticker);

            // On IOException this line is skipped and the grid keeps its previous list.
            stickerAdapter.paths = Arrays.asList(stickers);
            stickerAdapter.notifyDataSetChanged();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (resourceAdapter == null)
        {
            resourceAdapter = new ResourceStickerAdapter(getContext());
            // The listener reads the asset list anew on every tap instead of reusing the list
            // loaded in onStart.
            resourceAdapter.listener = new OnCategorySelectedListener()
            {
                @Override
                public void onCategorySelected(int position)
                {
                    try
                    {
                        String[] stickers = getContext().getAssets()
                            .list(PickerOptions.getInstance().getStickerPackName());
                        for (String sticker : stickers)
                            IMKit.logDebug("IMStickerPicker", "sticker = " + sticker);

                        // Parity selects the content: positions 0, 2 and 6 show the pack, while 1,
                        // 7 and 11 clear the grid. A NO_POSITION of -1 gives -1 % 2 == -1, so it
                        // also clears the grid.
                        stickerAdapter.paths = position % 2 == 0 ? Arrays.asList(stickers) : new ArrayList<>();
                        stickerAdapter.notifyDataSetChanged();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }
        LinearLayoutManager horizontalLayoutManager
            = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler.setLayoutManager(horizontalLayoutManager);
        categoryRecycler.setAdapter(resourceAdapter);

        // The int array is boxed into a new list on each onStart, replacing whatever the adapter
        // held.
        List<Integer> resources = new ArrayList<>();
        for (int resource : resourceIds)
            resources.add(resource);

        resourceAdapter.resourceIds = resources;
        resourceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // This runs before onStart, so the strip's visibility is set before its adapter is
        // attached or filled.
        categoryRecycler.setVisibility(PickerOptions.getInstance().getPickerMode() ==
            PickerOptions.PickerMode.Default ? View.GONE : View.VISIBLE);
    }

    /**
     * Only takes effect for the grid if called before the first onStart; see the adapter creation
     * there.
     */
    public void setStickerListener(OnStickerSelectedListener stickerListener)
    {
        this.stickerListener = stickerListener;
    }

    /**
     * Holder for one category icon, used only by ResourceStickerAdapter.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;

        public ImageViewHolder(@NonNull View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(app.ui.ViewIds.category_icon);
        }
    }

    public interface OnCategorySelectedListener
    {
        void onCategorySelected(int position);
    }

    /**
     * Adapter that shows one drawable per resource id and reports taps by position rather than by
     * id.
     */
    public static class ResourceStickerAdapter extends RecyclerView.Adapter<ImageViewHolder>
    {
        public Context context;
        public List<Integer> resourceIds = new ArrayList<>();
        public OnCategorySelectedListener listener;

        public ResourceStickerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return resourceIds.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position)
        {
            holder.imageView.setImageResource(resourceIds.get(position));

            // The listener is read at tap time, so assigning it after binding still works.
            // getAdapterPosition gives the holder's current position rather than the one it was
            // bound with.
            holder.itemView.setOnClickListener(v ->
            {
                if (listener != null)
                    listener.onCategorySelected(holder.getAdapterPosition());
            });
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            int layoutId = app.ui.LayoutRes.item_sticker_category;
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View itemView = layoutInflater.inflate(layoutId, parent, false);

            return new ImageViewHolder(itemView);
        }
    }

    /**
     * Adapter over bare asset file names. itemSize must be set before the first holder is created,
     * or cells get the default of zero.
     */
    public static class AssetStickerAdapter extends RecyclerView.Adapter<StickerViewHolder>
    {
        public Context context;
        public int itemSize;
        public List<String> paths = new ArrayList<>();
        public OnStickerSelectedListener listener;

        public AssetStickerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return paths.size();
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position)
        {
            // The holder keeps the bare name, not the full URI, and a click reports exactly this
            // value.
            holder.path = paths.get(position);

            String asset = "file:///android_asset/" +
                PickerOptions.getInstance().getStickerPackName() + "/"
                + paths.get(position);

            // If loading fails, Glide shows the placeholder drawable instead of leaving the cell
            // empty.
            GlideHelper
                .getRequestManager(holder.itemView.getContext())
                .load(Uri.parse(asset))
                .error(DrawableRes.sticker_placeholder)
                .into(holder.imageView);
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            int layoutId = app.ui.LayoutRes.item_sticker;
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View itemView = layoutInflater.inflate(layoutId, parent, false);
            // Inflating against the parent fills in layout params, so these can be resized to a
            // square of itemSize.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = itemSize;
            layoutParams.width = itemSize;

            itemView.setLayoutParams(layoutParams);

            StickerViewHolder viewHolder = new StickerViewHolder(itemView);
            // The listener is copied when the holder is created, so holders already made keep the
            // listener the adapter had at that time.
            viewHolder.listener = listener;

            return viewHolder;
        }
    }

    /**
     * Registers itself as the click handler. path is overwritten on every bind, so a recycled
     * holder reports the sticker it shows now.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public String path;
        public AppCompatImageView imageView;
        public OnStickerSelectedListener listener;

        public StickerViewHolder(@NonNull View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(app.ui.ViewIds.sticker_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // With no listener, a tap does nothing.
            if (listener != null)
                listener.onStickerSelected(path);
        }
    }

    public interface OnStickerSelectedListener
    {
        void onStickerSelected(String filePath);
    }
}
