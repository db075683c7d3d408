/*
 * Holds typed references to the child views of the lamp-control screen layout, so callers reach
 * each widget without repeated lookups. A caller either inflates the layout through inflate, which
 * creates the view tree and passes it to bind, or passes an already inflated view to bind
 * directly. bind looks up every required child id in a fixed order and, at the first one not
 * found, throws with that id's resource name; otherwise it builds the binding around the root
 * view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class EmsLampBinding {
   /**
    * Root of the inflated layout, handed back by getRootView.
    */
   private final LinearLayout rootView;
   public final ImageView imgAllOff;
   public final ImageView imgAllOn;
   public final ImageView imgClassroomDropdown;
   public final LinearLayout layoutAllOff;
   public final LinearLayout layoutAllOn;
   public final LinearLayout layoutClassroom;
   public final LinearLayout layoutRefresh;
   public final FrameLayout modelTopLayout;
   public final RecyclerView recyclerView;
   public final AlleTextView tvClassroom;
   public final AlleTextView tvEmpty;

   /**
    * Private, so instances come from bind, which has already checked that every child argument is
    * non-null.
    */
   private EmsLampBinding(LinearLayout rootView, ImageView imgAllOff, ImageView imgAllOn, ImageView imgClassroomDropdown, LinearLayout layoutAllOff, LinearLayout layoutAllOn, LinearLayout layoutClassroom, LinearLayout layoutRefresh, FrameLayout modelTopLayout, RecyclerView recyclerView, AlleTextView tvClassroom, AlleTextView tvEmpty) {
      this.rootView = rootView;
      this.imgAllOff = imgAllOff;
      this.imgAllOn = imgAllOn;
      this.imgClassroomDropdown = imgClassroomDropdown;
      this.layoutAllOff = layoutAllOff;
      this.layoutAllOn = layoutAllOn;
      this.layoutClassroom = layoutClassroom;
      this.layoutRefresh = layoutRefresh;
      this.modelTopLayout = modelTopLayout;
      this.recyclerView = recyclerView;
      this.tvClassroom = tvClassroom;
      this.tvEmpty = tvEmpty;
   }

   /**
    * Each lookup runs only after the one before it succeeded, and missingId is moved forward just
    * before each lookup, so a failed check falls through to the bottom with the first absent
    * view's id. Example: if img_all_off and img_all_on are found but img_classroom_dropdown is
    * not, missingId holds R.id.img_classroom_dropdown and the message names that resource. A view
    * found under the right id but of another type fails at its cast with ClassCastException
    * instead of reaching the null check.
    */
   public static EmsLampBinding bind(View view) {
      // id of the view currently being looked up, reported if it is missing
      int missingId = R.id.img_all_off;
      ImageView imgAllOff = (ImageView)ViewBindings.findChildViewById(view, R.id.img_all_off);
      if (imgAllOff != null) {
         missingId = R.id.img_all_on;
         ImageView imgAllOn = (ImageView)ViewBindings.findChildViewById(view, R.id.img_all_on);
         if (imgAllOn != null) {
            missingId = R.id.img_classroom_dropdown;
            ImageView imgClassroomDropdown = (ImageView)ViewBindings.findChildViewById(view, R.id.img_classroom_dropdown);
            if (imgClassroomDropdown != null) {
               missingId = R.id.layout_all_off;
               LinearLayout layoutAllOff = (LinearLayout)ViewBindings.findChildViewById(view, R.id.layout_all_off);
               if (layoutAllOff != null) {
                  missingId = R.id.layout_all_on;
                  LinearLayout layoutAllOn = (LinearLayout)ViewBindings.findChildViewById(view, R.id.layout_all_on);
                  if (layoutAllOn != null) {
                     missingId = R.id.layout_classroom;
                     LinearLayout layoutClassroom = (LinearLayout)ViewBindings.findChildViewById(view, R.id.layout_classroom);
                     if (layoutClassroom != null) {
                        missingId = R.id.layout_refresh;
                        LinearLayout layoutRefresh = (LinearLayout)ViewBindings.findChildViewById(view, R.id.layout_refresh);
                        if (layoutRefresh != null) {
                           missingId = R.id.modeltopLayout;
                           FrameLayout modelTopLayout = (FrameLayout)ViewBindings.findChildViewById(view, R.id.modeltopLayout);
                           if (modelTopLayout != null) {
                              missingId = R.id.recyclerView;
                              RecyclerView recyclerView = (RecyclerView)ViewBindings.findChildViewById(view, R.id.recyclerView);
                              if (recyclerView != null) {
                                 missingId = R.id.tv_classroom;
                                 AlleTextView tvClassroom = (AlleTextView)ViewBindings.findChildViewById(view, R.id.tv_classroom);
                                 if (tvClassroom != null) {
                                    missingId = R.id.tv_empty;
                                    AlleTextView tvEmpty = (AlleTextView)ViewBindings.findChildViewById(view, R.id.tv_empty);
                                    if (tvEmpty != null) {
                                       // The root itself is cast to LinearLayout, so a layout
                                       // whose root is another view type fails here with
                                       // ClassCastException even after every child was found.
                                       return new EmsLampBinding((LinearLayout)view, imgAllOff, imgAllOn, imgClassroomDropdown, layoutAllOff, layoutAllOn, layoutClassroom, layoutRefresh, modelTopLayout, recyclerView, tvClassroom, tvEmpty);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached when some lookup returned null; getResourceName turns the numeric id into its
      // package:type/name form for the message.
      String resourceName = view.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   /**
    * Inflates with no parent, so the caller must add getRootView() to a container itself.
    */
   public static EmsLampBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static EmsLampBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflates with attachToParent false even when attaching is requested, so the call returns
      // the layout root rather than the parent; attaching is done next by addView. A null parent
      // with attachToParent true throws NullPointerException at addView.
      View root = inflater.inflate(R.layout.models_ems_lamp_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      // Binding happens after attaching, so a missing child throws after root has already been
      // added to parent.
      return bind(root);
   }

   public LinearLayout getRootView() {
      return this.rootView;
   }
}
