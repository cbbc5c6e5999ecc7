import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.ArrayList;

/**
 * A drop-down menu whose items each carry an int value.
 */
public class OptionChoice {
   public Choice choice = new Choice();
   public ArrayList<Integer> values = new ArrayList<Integer>();

   public OptionChoice(ItemListener listener) {
      choice.addItemListener(listener);
   }

   public final void add(String label, int value) {
      choice.add(label);
      values.add(value);
   }

   // -99 tells the caller that the label is not in this menu.
   public final int valueFor(String label) {
      int i = values.size();
      while (i-- > 0) {
         if (choice.getItem(i).equals(label)) return values.get(i);
      }
      return -99;
   }

   // A value no item carries gives the current selection, so selecting it changes nothing.
   public final int indexOf(int value) {
      int i = values.indexOf(value);
      return (i >= 0 ? i : choice.getSelectedIndex());
   }

   public final void clear() {
      choice.removeAll();
      values.clear();
   }
}
