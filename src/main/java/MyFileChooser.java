import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

public class MyFileChooser extends JFileChooser{

	/**
	 * Field initializers run after the JFileChooser constructor has built its UI, so the search
	 * can see the chooser's components. It keeps the first JList found depth-first, or null if
	 * there is none.
	 */
	public JList<File> list = findFileList(this);
	private static final long serialVersionUID = 1L;
	
	public MyFileChooser()	{
		// Only the first text field found is disabled, so the user can't type a file name.
		disableTF(this); //hack to disable the filename textfield
	}
	/**
	 * Searches depth-first and stops at the first JTextField. Returns true once one has been
	 * disabled, which lets callers up the recursion stop early.
	 */
	public boolean disableTF(Container c){

        Component[] cmps = c.getComponents();//get all sub-components

        for(Component cmp : cmps){//go through every component
            if(cmp instanceof JTextField){//check if textfield
                ((JTextField)cmp).setEnabled(false);//disable component if yes
                return true;
            }
            if(cmp instanceof Container && disableTF((Container)cmp)){//recursive call. If input recursion returned true (i.e. if the component it provided was a container containing a textfield), then return true
                return true;
            }
        }
         
        return false;
    }
	 @SuppressWarnings("unchecked")
	 private JList<File> findFileList(Component comp) {
	        if (comp instanceof JList) {//check if the component is a JList. If it is, we've found our guy
	            return (JList<File>) comp;
	        }
	        if (comp instanceof Container) {//the component isn't our list so check if it is a container of some type
	            Component[] components = ((Container)comp).getComponents();//if it is, go through all child components
	            for(Component child : components) {//for every child component
	                JList<File> list = findFileList(child);//make recursive call to this method (check the beginning of this method for details
	                if(list!=null) {//if the call returned a non-null value, then we've found our guy
	                    return list;//return it
	                }
	            }
	            return null;//right...we've exhausted all possibilities so we return null
	        }
	        return null;
	    }
	 public JList<File> getList()	{
		 return list;
	 }
	 public void rebuildList()	{
		 // Which file counts as "first" of an extension follows listFiles order, which the File
		 // API leaves unspecified.
		 File[] filesInDirectory = this.getCurrentDirectory().listFiles();
		 // A folder that can't be listed gives an empty list.
		 if(filesInDirectory == null) filesInDirectory = new File[0];
		 List<File> data = new ArrayList<File>();
		 // only the first file of each supported extension is listed
		 boolean art = false, ini = false, bmp = false, png = false;
		    for (int i = 0; i < filesInDirectory.length; i++)
		    {
		        File file = filesInDirectory[i];
		        String ext = "";
		        String filename = file.getName();
		        // A name without a dot, or ending in one, gives an empty extension and is skipped.
		        // The match ignores case, e.g. "TILES000.ART" gives "art".
		        int f = filename.lastIndexOf('.');
		        if (f >= 0) {
		            ext = filename.substring(f + 1);
		        }
		        if (ext.toLowerCase().equals("art") && art == false)	{
		        	data.add(file);
		        	art = true;
		        }
		        if (ext.toLowerCase().equals("ini") && ini == false)	{
		        	data.add(file);
		        	ini = true;
		        }
		        if (ext.toLowerCase().equals("png") && png == false)	{
		        	data.add(file);
		        	png = true;
		        }
		        if (ext.toLowerCase().equals("bmp") && bmp == false)	{
		        	data.add(file);
		        	bmp = true;
		        }
		    }
		    // The list is replaced as a whole and holds at most four entries.
		    File[] array = data.toArray(new File[data.size()]);
		    list.setListData(array);
	 }

}
