package unnamed;

final class RecordTable
{
	/**
	 * The size is fixed at construction; clear drops the arrays but leaves the size unchanged.
	 */
	private int size;		//Maximo de datos
	private String[] datas;	//Datos
	private byte[] dataId;	//Identificadores de datos
	private byte seleccionado;
	
	private int cursor;	

	/**
	 * Crea una nueva tabla de datos
	 */
	RecordTable(int size)
	{
		this.size = size;
		datas = new String[this.size];
		dataId = new byte[this.size];
		seleccionado = -1;
		cursor = -1;
	}

	public final void clear()
	{
		datas = null;
		dataId = null;
	}

	/**
	 * Avanza el cursor al siguiente dato, sin pasar del ultimo
	 */
	
	public final void advance()
	{
		// Stops at the last slot, e.g. with size 3 a cursor at 2 stays at 2.
		cursor = (cursor + 1) < size ? (cursor + 1) : (size - 1); 
	}

	/**
	 * Obtiene el identificador del registro seleccionado
	 * @return El identificador
	 */

	public final int getSelectedCode()
	{
			// Returns -1 until a code has been selected.
			return seleccionado;
	}

	/**
	 * Indica el seleccionado actual de registro
	 * @param i Identificador del registro a seleccionar
	 */

	public final void setSelectedCode(byte i)
	{
		seleccionado = i;
	}	

	/**
	 * Obtiene el dato que esta actualmente
	 * @return Dato actual
	 */

	public final String getCurrent()
	{
		// The index is clamped, so a cursor still at -1 reads slot 0.
		return datas[cursor < 0 ? 0 : (cursor > size - 1 ? size - 1 : cursor)];
	}

	/**
	 * Asigna un nuevo dato
	 * @param cur Cursor actual
	 * @param s Nuevo dato
	 */

	public final void putValue(int cur, String s)
	{
		// Writes outside 0..size-1 are silently ignored, as are those in putCode.
		if (cur < 0 || cur >= size)
			return;
			
		datas[cur] = s;
		// The first stored value makes the cursor valid at slot 0.
		if (cursor == -1)
			cursor = 0;
	}

	/**
	 * Obtiene el identificador del dato actual
	 * @return El identificador, o -1 si el cursor no es valido
	 */

	public final byte getCurrentCode()
	{
		return (cursor < 0 || cursor > size - 1) ? -1 : dataId[cursor];
	}



	/**
	 * Asigna un nuevo identificador de dato
	 * @param id Identificador del dato a asignar
	 * @param cur Cursor de datos
	 */

	public final void putCode(int cur, byte id)
	{
		if (cur < 0 || cur >= size)
			return;
			
		dataId[cur] = id;
	}

	//Obtiene el cursor de la tabla
	static int getCursor(RecordTable table)
	{
		return table.cursor;
	}
	
}
