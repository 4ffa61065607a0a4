package com.cylara.news.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylara.news.R;

/**
 * A list with pull-to-refresh: a RecyclerView inside a SwipeRefreshLayout. Pulling is possible only
 * while a refresh listener is set and swipe-to-refresh is on. Its nested Adapter and ViewHolder are
 * the base classes of the app's list adapters.
 */
public class NbcRecyclerView extends SwipeRefreshLayout {

    /**
     * Final, but still null while the superclass constructor runs.
     */
    private final RecyclerView recyclerView;
    private OnRefreshListener onRefreshListener;
    private boolean swipeToRefresh = true;

    public NbcRecyclerView(Context context) {
        this(context, null);
    }

    public NbcRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // The list fills the refresh layout. It is this layout's only direct child.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setColorSchemeResources(R.color.navy_blue);
        // No listener is set yet, so pull-to-refresh starts disabled.
        updateEnabled();
    }

    @NonNull
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Nullable
    public RecyclerView.Adapter<?> getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(@Nullable RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    @Nullable
    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    @Override
    public void setOnRefreshListener(@Nullable OnRefreshListener listener) {
        // The superclass listener is stored here too, because updateEnabled needs to know whether
        // one is set.
        super.setOnRefreshListener(listener);
        onRefreshListener = listener;
        updateEnabled();
    }

    /**
     * Turns the pull-to-refresh gesture on or off.
     */
    public void setSwipeToRefresh(boolean swipeToRefresh) {
        this.swipeToRefresh = swipeToRefresh;
        updateEnabled();
    }

    private void updateEnabled() {
        // Both conditions are required. Setting either one alone does not enable the gesture.
        setEnabled(swipeToRefresh && onRefreshListener != null);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
        // Called by the superclass constructor, before the list exists.
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(enabled);
        }
    }

    /**
     * Rows that are on screen adapt to the new configuration (e.g. tablet margins) in place.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only rows currently attached to the list get the call.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // Rows from holders that do not extend this ViewHolder are skipped.
            if (holder instanceof ViewHolder) {
                ((ViewHolder) holder).onConfigurationChanged(newConfig, holder.getAdapterPosition());
            }
        }
    }

    /**
     * Base adapter: subclasses create and bind rows in onCreateHolder and onBindHolder, and can use
     * the context of the list they are attached to.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {

        /**
         * Overwritten by each attach and each onCreateViewHolder. An adapter shared by several
         * lists keeps the last one's context.
         */
        private Context context;

        /**
         * The context of the RecyclerView this adapter is attached to; null until it is attached.
         */
        public Context getContext() {
            return context;
        }

        @NonNull
        public String getString(int resId) {
            // Throws until the adapter has been attached or has created a row, because context is
            // null before that.
            return context.getString(resId);
        }

        @NonNull
        public abstract VH onCreateHolder(@NonNull ViewGroup parent, int viewType);

        public abstract void onBindHolder(@NonNull VH holder, int position);

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The context is set here so getContext works before any row is created.
            context = recyclerView.getContext();
        }

        @NonNull
        @Override
        public final VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            return onCreateHolder(parent, viewType);
        }

        @Override
        public final void onBindViewHolder(@NonNull VH holder, int position) {
            onBindHolder(holder, position);
        }

        /**
         * Row clicks; the value is whatever the row stands for (an article, a module, a
         * position, ...).
         */
        public interface OnItemClickListener {
            void onItemClick(Object value);
        }
    }

    /**
     * Base row: updateContent fills the row for its position; updateLayoutType adapts its layout
     * params to the list's layout manager once, right after creation; onConfigurationChanged
     * adapts a row on screen to a new configuration.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Captured once from the row view, so it always matches that row's inflation context.
            context = itemView.getContext();
        }

        public ViewHolder(@NonNull ViewDataBinding binding) {
            // Binding-based rows use the binding's root view as the item view.
            this(binding.getRoot());
        }

        @NonNull
        public Context getContext() {
            return context;
        }

        @NonNull
        public String getString(int resId) {
            return context.getString(resId);
        }

        public int getColor(int resId) {
            return ContextCompat.getColor(context, resId);
        }

        /**
         * Empty default; subclasses override it to fill the row.
         */
        public void updateContent(int position) {
        }

        /**
         * Empty default; called once after creation by rows that adapt to the layout manager.
         */
        public void updateLayoutType() {
        }

        /**
         * Empty default; called only for rows on screen when the configuration changes.
         */
        public void onConfigurationChanged(@NonNull Configuration newConfig, int position) {
        }
    }
}
