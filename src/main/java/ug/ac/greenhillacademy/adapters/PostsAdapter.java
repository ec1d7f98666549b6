/*
 * Binds posts to a RecyclerView as post_summary cards and opens PostActivity with the tapped post.
 * Each bind sets the title, the author and date joined by a space, and a cover decoded from the
 * saved file when there is one, otherwise the list drawable.
 */
package ug.ac.greenhillacademy.adapters;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.models.Post;
import ug.ac.greenhillacademy.views.PostActivity;

/**
 * One card per post (its downloaded cover, title, author and date); a tap opens the post.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {
    private final List<Post> mPosts;

    public PostsAdapter(List<Post> posts) {
        mPosts = posts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_summary, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Post post = mPosts.get(position);
        holder.title.setText(post.getTitle());
        holder.date.setText(post.getAuthor() + " " + post.getDate());
        // Post's setter keeps getCoverPath from returning null, and the length test keeps an empty
        // path from being checked as a file.
        if (post.getCoverPath().length() > 0 && new File(post.getCoverPath()).exists()) {
            // Decodes the full image file on the calling thread at every bind.
            holder.cover.setImageBitmap(BitmapFactory.decodeFile(post.getCoverPath()));
        } else {
            // The fallback has to be set, or a recycled holder would keep the previous post's
            // cover.
            holder.cover.setImageResource(R.drawable.list);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PostActivity.class);
                // The whole Post, including its uploads, goes into the intent as a Serializable
                // extra named "post".
                intent.putExtra("post", post);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPosts != null ? mPosts.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date;
        ImageView cover;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.post_title);
            date = itemView.findViewById(R.id.post_date);
            cover = itemView.findViewById(R.id.post_cover);
        }
    }
}
