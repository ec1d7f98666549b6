/*
 * Lists the notice-board posts: on creation it takes the posts from Utils.getPosts once and gives
 * that list to a PostsAdapter shown in a vertical RecyclerView, while the Up button closes the
 * screen.
 */
package ug.ac.greenhillacademy.views;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.PostsAdapter;
import ug.ac.greenhillacademy.models.Post;

public class PostsActivity extends AppCompatActivity {


    // RecyclerView instance that displays the posts
    private RecyclerView rvPosts;
    DbUtils dbutils;
    // Adapter that binds the data source to the RecyclerView
    private RecyclerView.Adapter rvPostsAdapter;
    Utils utils;
    // List that acts as a data source for the RecyclerView
    public List<Post> mPosts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dbutils = new DbUtils(this);
        utils = new Utils(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);
        ActionBar actionBar;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setupPostsRecyclerView();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                // Any other item is also reported as handled, with no action.
                return true;
        }
    }

    public void populatePosts() {
        // Whatever Utils.getPosts returns goes to the adapter unchanged; nothing here reloads it
        // after creation.
        mPosts=utils.getPosts();
    }

    public void setupPostsRecyclerView() {
        // Must run before the adapter is built, since the adapter is given mPosts as it stands at
        // that moment.
        populatePosts();
        rvPosts = findViewById(R.id.post_recycler_view);
        rvPostsAdapter = new PostsAdapter(mPosts);
        rvPosts.setAdapter(rvPostsAdapter);
        // The vertical, non-reversed layout stacks the posts top to bottom in one scrolling
        // column.
        rvPosts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }


}
