/*
 * Shows the start screen. It fetches the "mensaje_inicial" text from the server into textView1 and
 * wires two buttons: one opens ListasActivity in add mode, and the other opens a page in its app
 * or, failing that, in the browser.
 */
package live.playerlts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        //inflate the layout for this fragment by using the inflater
        final View view = inflater.inflate(R.layout.fragment_inicio, container, false);


        final TextView messageView = (TextView) view.findViewById(R.id.textView1);


        NetUtils.HttpFetchTask httpFetcher = new NetUtils.HttpFetchTask("mensaje_inicial", new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int responseCode, String messageText) {
                // The message is shown when the server answers 200 with a non-empty body; otherwise
                // the layout text stays.
                if (responseCode == 200 && !messageText.isEmpty()) {
                    messageView.setText(messageText);
                }
            }
        });
        httpFetcher.execute();

        Button profileButton = (Button) view.findViewById(R.id.button1);

        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ListasActivity.class);
                intent.putExtra("agregar", true);
                // Started through the activity, so request code 100 comes back to the activity's
                // onActivityResult, not the fragment's.
                getActivity().startActivityForResult(intent, 100);


            }
        });


        Button facebookButton = (Button) view.findViewById(R.id.button2);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    //Comprueba si la aplicacion facebook esta definida
                    PackageManager packageManager = getActivity().getPackageManager();
                    // getPackageInfo throws when the app is not installed, and startActivity
                    // throws when nothing handles the URI; both cases fall through to the web
                    // address in the catch.
                    PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
                    if (info.versionCode >= 3002850) { //newer versions of fb app
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000001")));
                    } else { //older versions of fb app
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000001")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.app.page/")));
                }
            }
        });

        return view;

    }
}
