/**
 * Bare data holder for two int arrays, bands and flipModes.
 */
public class Coordinates
{
	int[] bands;
	int[] flipModes;
}
