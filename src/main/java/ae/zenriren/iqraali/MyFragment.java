/*
 * One page of the main pager. It shows either a catalogue of books of one type in a GridView (two
 * columns in grid mode, one in list mode) where a tap opens Player, or the "library" page backed
 * by LibraryAdapter. The library lists items only when the subscription flag is set; otherwise it
 * shows a notice that starts a purchase. Type and flag are also stored as arguments so an instance
 * the system recreates can rebuild its adapter in onCreate. MainActivity calls update when the
 * layout mode changes and updateLib after subscription changes.
 */
package ae.zenriren.iqraali;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import utils.PremiumSubsription;

public class MyFragment extends Fragment {

    private multi_books items;
    private boolean sub;
    private String type;
    /**
     * Static, so it is shared by every page; each construction resets it to true, and update
     * changes it for all pages.
     */
    private static boolean grid;
    private GridView gv;
    private View rootView;
    private Activity act;

    // The system recreates a fragment through this constructor; onCreate then reads the arguments.
    public MyFragment() {
        super();
    }

    /**
     * Builds the adapter at once. The library case takes MainActivity's context, so MainActivity
     * must already be created.
     */
    public MyFragment(String type,boolean sub,Activity act) {
        super();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("sub", sub);
        setArguments(args);
        this.type = type;
        this.sub = sub;
        this.act = act;
        grid = true;

        if(!"library".equals(type)){
            items = new multi_books(this.type);
        }
        else{
            items = new LibraryAdapter(MainActivity.getContext(),sub,this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items is null only when the system used the no-arg constructor, so the state is rebuilt
        // from the arguments saved by the other constructor.
        if(items == null){
            type = getArguments().getString("type");
            sub = getArguments().getBoolean("sub");
            act = getActivity();
            if(!"library".equals(type)){
                items = new multi_books(this.type);
            }
            else{
                items = new LibraryAdapter(act.getApplicationContext(),sub,this);
            }
        }
    }

    public multi_books getAdapter() {
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(!"library".equals(type)){
            rootView = inflater.inflate(R.layout.multi_books, container, false);

            // The adapter is built with the activity before it is attached to the grid.
            items.build(getActivity());
            gv = (GridView) rootView.findViewById(R.id.grid);
            if (grid)
                gv.setNumColumns(2);
            else
                gv.setNumColumns(1);
            gv.setAdapter(items);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(getActivity(), Player.class);
                    Bundle b = new Bundle();
                    // Passes the id of the book at the tapped position, not the position itself.
                    b.putString("id", items.getIdAt(position));
                    b.putBoolean("sub", sub);

                    i.putExtras(b);
                    startActivity(i);
                }
            });
        }
        else{

            Typeface tf =  Typeface.createFromAsset(getActivity().getAssets(), "israr.ttf");

            // A subscriber with items sees the single-column list with the empty view hidden, and
            // a subscriber with none sees the empty-library text. A non-subscriber keeps the
            // layout's default notice text.
            if(sub) {
                if (items.getCount() > 0) {

                    rootView = inflater.inflate(R.layout.lib, container, false);

                    gv = (GridView) rootView.findViewById(R.id.grid);
                    gv.setNumColumns(1);
                    gv.setAdapter(items);

                    (rootView.findViewById(R.id.libEmpty)).setVisibility(View.GONE);
                    gv.setVisibility(View.VISIBLE);
                    gv.bringToFront();
                    TextView tv = (TextView) rootView.findViewById(R.id.subscriptionNotice);
                    tv.setTypeface(tf);

                }
                else {
                    rootView = inflater.inflate(R.layout.lib, container, false);
                    TextView tv = (TextView) rootView.findViewById(R.id.subscriptionNotice);
                    tv.setText("مكتبتك فارغة");
                    tv.setTypeface(tf);
                }
            }
            else{
                rootView = inflater.inflate(R.layout.lib, container, false);
                TextView tv = (TextView) rootView.findViewById(R.id.subscriptionNotice);
                tv.setTypeface(tf);
            }

        }

        return rootView;

    }

    public void update(boolean grid){
        // Ignores the library page and pages whose view has not been created yet, so MainActivity
        // can call this on every page at any time.
        if(!"library".equals(type) && items != null && gv != null) {
            if (grid) {
                this.grid = true;
                items.grid();
                gv.setNumColumns(2);
                items.update_ui();
            } else {
                this.grid = false;
                items.list();
                gv.setNumColumns(1);
                items.update_ui();
            }
        }
    }

    public void updateLib(){
        // Reloads the adapter first so getCount reflects the current library. rootView is read
        // below, so onCreateView must already have run.
        if(items instanceof LibraryAdapter){
            ((LibraryAdapter) items).update();
            try {
                // Asks for the subscription state again instead of trusting the stored flag; a
                // RemoteException counts as not subscribed.
                sub = PremiumSubsription.isPremiumOff("ae.zenriren.iqraali", act.getApplicationContext());
            } catch (RemoteException e) {
                sub = false;
            }
            if(sub) {
                if (items.getCount() > 0) {

                    gv = (GridView) rootView.findViewById(R.id.grid);
                    gv.setNumColumns(1);
                    gv.setAdapter(items);

                    (rootView.findViewById(R.id.libEmpty)).setVisibility(View.GONE);
                    gv.setVisibility(View.VISIBLE);
                    gv.bringToFront();
                    gv.invalidate();

                }
                else {

                    TextView tv = (TextView) rootView.findViewById(R.id.subscriptionNotice);
                    tv.setText("مكتبتك فارغة");
                    // Removes the purchase click handler that the not-subscribed branch may have
                    // set earlier.
                    tv.setOnClickListener(null);
                    gv = (GridView) rootView.findViewById(R.id.grid);
                    gv.setVisibility(View.GONE);
                    (rootView.findViewById(R.id.libEmpty)).setVisibility(View.VISIBLE);
                    (rootView.findViewById(R.id.libEmpty)).bringToFront();
                    gv.invalidate();
                }
            }
            else{
                TextView tv =(TextView) rootView.findViewById(R.id.subscriptionNotice);
                tv.setText(getString(R.string.subscription_notice));
                // Tapping the notice starts the upgrade purchase through the host activity.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PremiumSubsription.buyUpgrade(act);
                    }
                });
                gv = (GridView) rootView.findViewById(R.id.grid);
                gv.setVisibility(View.GONE);
                (rootView.findViewById(R.id.libEmpty)).setVisibility(View.VISIBLE);
                (rootView.findViewById(R.id.libEmpty)).bringToFront();

            }


        }
    }

}
