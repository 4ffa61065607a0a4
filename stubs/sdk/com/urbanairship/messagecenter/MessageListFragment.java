/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): MessageListFragment, the message
   center list screen. The app's subclass supplies its own layout and list, so this is a plain Fragment. */
package com.urbanairship.messagecenter;

import androidx.fragment.app.Fragment;

public class MessageListFragment extends Fragment {
}
