/*
 * Reads one mission's player, car, citizen and enemy records from a DataInputStream through
 * MissionReader and keeps the latest of each in this object's fields. Each load method reads its
 * fields in a fixed order, then reads a separator flag that becomes its boolean result. Callers
 * later read the stored records through the static getters.
 */
package unnamed;

import java.io.DataInputStream;

final class GameDataLoader
{
	//Informacion actual
	private PlayerInfo player;
	private CitizenInfo citizen;
	private CarInfo car;
	private EnemyInfo[] enemy;
	//Numero de enemigos
	private int numEnemy;
	
	GameDataLoader()
	{
	}
		
	public final boolean loadPlayerInfo(DataInputStream datos)
	{
		player = new PlayerInfo();
				
		player.setId(MissionReader.readShort(datos));
		player.setX(MissionReader.readShort(datos));
		player.setY(MissionReader.readShort(datos));
		player.setDirection((byte)(MissionReader.readChar(datos)));
		// When getKind() is nonzero, health is read as a short and is followed by speed and
		// animation bytes; otherwise health is a single char narrowed to a byte.
		if (player.getKind() != 0)
		{
			player.setHealth(MissionReader.readShort(datos));
			player.setSpeed((byte)(MissionReader.readChar(datos)));
			player.setAnimation((byte)(MissionReader.readChar(datos)));
		}
		else
		{
			player.setHealth((byte)
			(MissionReader.readChar(datos)));
		}
		
		// A false flag means the record was not followed by the expected separator; it prints a
		// message but keeps the partly filled player.
		boolean succes = MissionReader.readSeparatorFlag(datos);
		if (!succes)
			System.out.println("Error loading player info");
	
		return succes;
	}
	
	public final boolean loadCarInfo(DataInputStream datos) 
	{
		car = new CarInfo();
				
		car.setId(MissionReader.readShort(datos));
		car.setX(MissionReader.readShort(datos));
		car.setY(MissionReader.readShort(datos));
		
		boolean succes = MissionReader.readSeparatorFlag(datos);
		if (!succes)
			System.out.println("Error loading car info");
	
		return succes;
	}
	
	public final boolean loadCitizenInfo(DataInputStream datos) 
	{
		citizen = new CitizenInfo();
				
		citizen.setId(MissionReader.readShort(datos));
		citizen.setX(MissionReader.readShort(datos));
		citizen.setY(MissionReader.readShort(datos));
		citizen.setDirection((byte)(MissionReader.readChar(datos)));
		
		boolean succes = MissionReader.readSeparatorFlag(datos);
		if (!succes)
			System.out.println("Error loading citizen info");
	
		return succes;
	}
	
	public final boolean loadEnemies(DataInputStream datos) 
	{
		boolean succes;
		
		// The count is read only while no enemy table exists, so a second call without clear()
		// reuses the old count and array.
		boolean nulo = (numEnemy == 0 && enemy == null);
		
		if (nulo)
		{
			numEnemy = (byte)(MissionReader.readChar(datos));
			enemy = new EnemyInfo[numEnemy];
		}
			
		int i = 0;
		// A flag precedes the first record and follows each one, so two enemies take three flags;
		// any false flag stops the loop.
		for(succes = MissionReader.readSeparatorFlag(datos);
				i < numEnemy && succes;
					i++, succes = MissionReader.readSeparatorFlag(datos))
		{
			enemy[i] = new EnemyInfo();
					
			enemy[i].setId(MissionReader.readShort(datos));
			enemy[i].setX(MissionReader.readShort(datos));
			enemy[i].setY(MissionReader.readShort(datos));
			enemy[i].setType(MissionReader.readShort(datos));
			enemy[i].setRange(MissionReader.readShort(datos));
		}
		
		if (!succes)
			System.out.println("Error loading enemy info");
	
		return succes;
	}

	/**
	 * Resets the enemy table so the next loadEnemies reads a fresh count.
	 */
	public final void clear()
	{
		enemy = null;
		numEnemy = 0;
	}
	//Obtiene datos pendientes
	static PlayerInfo getPlayerInfo(GameDataLoader datos)
	{
		return datos.player;
	}

	static CitizenInfo getCitizenInfo(GameDataLoader datos)
	{
		return datos.citizen;
	}
	
	static CarInfo getCarInfo(GameDataLoader datos)
	{
		return datos.car;
	}
	
	static EnemyInfo[] getEnemies(GameDataLoader datos)
	{
		return datos.enemy;
	}

}
