// Stand-in for software.bernie.geckolib.constant.DataTickets, which can't be had here.
package software.bernie.geckolib.constant;

public class DataTickets {
}
