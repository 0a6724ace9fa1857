/**
 * Plain data holder: a count with its array of int values.
 */
public class PatternEntry
{
	int count;
	int[] values;
}
