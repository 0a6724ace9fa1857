public class PlayerData
{
	String playerName = "";
	short rank;
	int gold;
	int lives;
	int hp;
	int items[];
	int stage;
}
