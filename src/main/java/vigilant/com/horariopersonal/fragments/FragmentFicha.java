/*
 * Shows the fragment_ficha layout as this fragment's view, with no state, arguments or behaviour
 * of its own.
 */
package vigilant.com.horariopersonal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import vigilant.com.horariopersonal.R;

public class FragmentFicha extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False returns the view unattached, leaving the fragment host to add it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ficha, container, false);
        return rootView;
    }

}
