/**
 * One slot of HexParity's command queue: the command and its two arguments.
 */
public class CommandEntry {
   public int kind, first, second;

   public CommandEntry(int kind, int first, int second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }
}
