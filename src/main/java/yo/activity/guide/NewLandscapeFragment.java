/*
 * A fragment that shows landscapes grouped by category, as a vertical list of category rows where
 * each row is a horizontal list of square thumbnails. onCreateView sets up the thumbnail loader
 * and attaches an empty CategoryAdapter. It then subscribes to the LiveData of
 * NewLandscapeViewModel and asks the view model to load. When categories arrive, the progress bar
 * is hidden and the adapter is refilled. All rows share one RecycledViewPool. Tapping a thumbnail
 * passes that landscape to the view model and clears showAnimation, which onDestroyView later
 * hands to the loader's dispose.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.texture.PhotoSize;
import yo.app.R;
import yo.host.ui.landscape.Landscape2;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.thumbnail.ThumbnailLoader;
import yo.host.ui.landscape.thumbnail.ThumbnailSizer;

public class NewLandscapeFragment extends androidx.fragment.app.Fragment {
    private RecyclerView categoriesView;
    private NewLandscapeViewModel viewModel;
    private ThumbnailLoader thumbnailLoader;
    private View progressBar;
    /**
     * Shared by every horizontal row, so thumbnail holders that scroll out of one row can be
     * reused in another row with the same item layout.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Used as both sides of the loader's PhotoSize and of each thumbnail item's layout size.
     */
    private int thumbnailSize;
    private CategoryAdapter categoryAdapter;

    /**
     * Stays true until any thumbnail is tapped.
     */
    private boolean showAnimation = true;

    public NewLandscapeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_landscapes_fragment, container, false);
        // The value from getColumnCount is used directly as the thumbnail's side length.
        thumbnailSize = ThumbnailSizer.getColumnCount(getActivity());
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.setSize(new PhotoSize(thumbnailSize, thumbnailSize));
        thumbnailLoader.thumbReady.add(event -> {
            ThumbnailLoader.ThumbReadyEvent e = (ThumbnailLoader.ThumbReadyEvent) event;
            logSelection(e);
        });
        progressBar = view.findViewById(R.id.progress_bar);
        categoriesView = view.findViewById(R.id.categories);
        categoriesView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The view model is scoped to this fragment, so it survives configuration changes and
        // keeps loaded categories.
        viewModel = ViewModelProviders.of(this).get(NewLandscapeViewModel.class);
        // The fragment is the lifecycle owner, so updates are delivered only while it is at least
        // started, and the observer is removed when it is destroyed.
        viewModel.getLandscapeItems().observe(this, this::onLandscapesLoaded);
        // Starts with an empty list, so getItemCount returns 0 until the first load arrives.
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        categoriesView.setAdapter(categoryAdapter);

        viewModel.loadItems();

        return view;
    }

    private static void logSelection(ThumbnailLoader.ThumbReadyEvent e) {
        int position = e.position;
        Landscape2 l = e.item;
    }

    private void onLandscapesLoaded(List<LandscapeCategory> categories) {
        updateCategories(categories);
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.logDebugTagged("NewLandscapeFragment", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.commitPendingOnStop();
    }

    @Override
    public void onStop() {
        // The view model is called before super.onStop, while the fragment is still in its started
        // state.
        viewModel.commitPendingOnExit();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebugTagged("NewLandscapeFragment", "onDestroyView");
        // Passes false if the user picked a landscape and true otherwise.
        thumbnailLoader.dispose(showAnimation);
        super.onDestroyView();
    }

    private void setLoading(boolean isLoading) {
        // The progress bar and the category list always have opposite visibility.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        categoriesView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }


    private void updateCategories(List<LandscapeCategory> categories) {
        setLoading(false);
        // The list reference is replaced and every row is rebound; there is no per-item diffing.
        categoryAdapter.categories = categories;
        categoryAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends RecyclerView.Adapter {

        private List<LandscapeCategory> categories;

        public CategoryAdapter(List<LandscapeCategory> categories) {
            this.categories = categories;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The adapter uses the raw type, so each holder is cast to CategoryHolder here.
            bindCategory((CategoryHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        public CategoryHolder createCategoryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false);
            return new CategoryHolder(view);
        }

        public void bindCategory(CategoryHolder holder, int position) {
            holder.bind(position, categories.get(position));
        }

    }

    private class CategoryHolder extends RecyclerView.ViewHolder {
        private final RecyclerView landscapesList;
        private final TextView title;

        public CategoryHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            landscapesList = itemView.findViewById(R.id.list);
            landscapesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            // The shared pool lets row holders reuse thumbnail views across categories.
            landscapesList.setRecycledViewPool(recycledViewPool);
            landscapesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // keep the vertical list still while a horizontal row scrolls
                    categoriesView.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            });
        }

        public void bind(int position, LandscapeCategory category) {
            this.title.setText(category.title);
            // The first bind creates the row's adapter. A recycled row keeps its adapter and only
            // swaps in the new category's landscapes.
            if (landscapesList.getAdapter() == null) {
                LandscapeAdapter landscapeAdapter = new LandscapeAdapter(category.landscapes);
                landscapesList.setAdapter(landscapeAdapter);
            } else {
                LandscapeAdapter thumbnailAdapter = (LandscapeAdapter)this.landscapesList.getAdapter();
                thumbnailAdapter.setLandscapes(category.landscapes);
            }
        }
    }

    private class LandscapeAdapter extends RecyclerView.Adapter {
        /**
         * This empty default is overwritten by the constructor.
         */
        private List<Landscape2> landscapes = Collections.emptyList();

        public LandscapeAdapter(List<Landscape2> landscapes){
            this.landscapes = landscapes;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumbnail((ThumbnailHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return landscapes.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThumbnailHolder(parent, viewType);
        }

        public ThumbnailHolder createThumbnailHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Forces each item to a square of thumbnailSize, the same size given to the loader.
            params.width = Math.round(thumbnailSize);
            params.height = Math.round(thumbnailSize);
            return new ThumbnailHolder(view);
        }

        public void bindThumbnail(ThumbnailHolder holder, int position) {
            holder.bind(position, landscapes.get(position));
        }

        public void setLandscapes(List<Landscape2> landscapes) {
            this.landscapes = landscapes;
            notifyDataSetChanged();
        }
    }

    private class ThumbnailHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bind(int position, Landscape2 landscape) {
            String url = landscape.thumbnailUrl;
            // The placeholder is set first, so a recycled holder never keeps showing the previous
            // landscape's image while the new one loads or when there is no URL.
            thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
            // A null or empty URL leaves the placeholder in place and skips the loader.
            if (!TextUtils.isEmpty(url)) {
                thumbnailLoader.loadThumbnail(itemView.getContext(), position, landscape, thumbnail);
            }

            // The listener is replaced on every bind, so a recycled holder always selects the
            // landscape it currently shows.
            itemView.setOnClickListener(view -> onItemClicked(landscape, view));
        }

        private void onItemClicked(Landscape2 item, View view) {
            // Cleared before the selection, so the later dispose call in onDestroyView receives
            // false after a pick.
            showAnimation = false;
            viewModel.selectLandscape(item);
        }
    }
}
