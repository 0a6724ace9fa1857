/**
 * Bare data holder: a name, code, type, indices and value array.
 */
public class PlayerData
{
	String name = "";
	short code;
	int type;
	int sequenceIndex;
	int valueCount;
	int values[];
	int patternIndex;
}
