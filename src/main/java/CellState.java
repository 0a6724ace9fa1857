/**
 * Plain data holder: a count, an int array and four fixed int fields.
 */
public class CellState
{
	int count;
	int[] values;
	int[] fields = new int[4];
}
