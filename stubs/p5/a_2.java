// Stand-in for unidentified outside code (p5.a_2), which matches no library that can be had
// here: its field e is a debug switch that only turns on start-up logging; off by default.
package p5;

public class a_2 {
    public static boolean e;
}
