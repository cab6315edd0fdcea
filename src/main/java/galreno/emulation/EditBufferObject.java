/*
 * Pairs an event kind (key, mouse or scroll) with a payload array and compares such pairs.
 */
package galreno.emulation;

class EditBufferObject
{
	public enum Type {KEY, MOUSE, SCROLL};
	private Object[] data = null;
	private Type type;

	public EditBufferObject(Type objType, Object[] objData)
	{
		type = objType;
		data = objData;
   	}

	public Object[] getData() { return data; }

	public Type getType() { return type; }

	@Override
	public boolean equals(Object o)
	{
		EditBufferObject compareObject = (EditBufferObject)o;
		if((compareObject.getType() != getType())||
		   (compareObject.getData().length != getData().length)) return false; 

		for(int i=0; i<compareObject.getData().length; i++)
		{
			// Elements are compared by reference, so two distinct objects with equal values make
			// the whole comparison false.
			if(getData()[i] != compareObject.getData()[i]) return false;
		}
		
		return true;
	}
}
