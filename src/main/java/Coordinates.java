public class Coordinates
{
	int[] points;
	int[] offsets;
}
