/*
 * Holds one task's definition as read from a binary resource file. load finds a task's record
 * through an offset table at the start of the file and hands the positioned reader to readFrom,
 * which fills the fields in file order. printInfo prints the fields, and clearStrings releases the
 * text and parameter data.
 */
package app.task;

import java.io.IOException;

import app.asset.ResourceReader;

class TaskRecord {

   public  int   missionId;
   public  String taskName;
   public  String taskDesc;
   public  byte   taskType;
   /**
    * For types 0 and 1 this holds pairs laid out flat as short, byte, short, byte; for type 3 it
    * holds five values; for other types it keeps its previous value.
    */
   public  short[] taskPara;
   public  String taskNote;
   public  short  prize;
   public  String scriptName;
   public  short  finishNpcId;
   public  byte   finishNpcSubId;
   public  short  finishNpcExValue;
   
   
   public  byte   value0;
   public  byte   value1;

   public void printInfo(){      
      System.out.println("MID:"+missionId);
     System.out.println(taskName);
      System.out.println(taskDesc);
       System.out.println(taskNote);
      System.out.println("prize:"+prize);
      System.out.println("mScriptName:"+scriptName);
      System.out.println("mTaskType:"+taskType);
      System.out.println("mFinishNpcId:"+finishNpcId);
      System.out.println("mFinishNpcSubId:"+finishNpcSubId);
      System.out.println("mFinishNpcExValue:"+finishNpcExValue);
      
      
      
      System.out.println("mValue0:"+value0);
      System.out.println("mValue1:"+value1);
     if (taskPara==null)
        System.out.println("mTaskPara:null");
     else{
       System.out.print("mTaskPara:"+(taskPara.length/2)+" ");    
       for(int j=0;j<taskPara.length;j++){
          System.out.print(taskPara[j]+" ");
       }
       System.out.println();
     }
   }
   
   /**
    * Nulls the strings and the parameter array; the id, type and numeric fields stay set.
    */
   public void clearStrings(){
       if(taskName!=null)
          taskName=null;
       if(taskDesc!=null)
          taskDesc=null;
       if(taskPara!=null)
          taskPara=null;
       if(taskNote!=null)
          taskNote=null;
       if(scriptName!=null)
         scriptName=null;                 
 }
      
  
   public void readFrom(ResourceReader in,int mid) throws IOException{
              
      // Fields are read in the file's fixed order: name, type, finish NPC id, sub id and extra
      // value, script name, description, two value bytes, then type-specific parameters.
      // Reordering any read shifts every later field.
      taskName=in.readLengthPrefixedString();
      System.out.println( taskName);
      taskType      = (byte)in.readUnsignedByte();
      System.out.println( taskType );
      finishNpcId = in.readShort();
      System.out.println( taskType);   
      finishNpcSubId=(byte)in.readUnsignedByte();        
      System.out.println( taskType);   
      finishNpcExValue=in.readShort();
      System.out.println( "mFinishNpcExValue"+finishNpcExValue);
      
      scriptName =  in.readLengthPrefixedString();
      System.out.println( scriptName);
      // A script name of "n" in the file means no script and becomes null.
      if (scriptName.equals("n")){
			scriptName = null;
      }
      taskDesc=in.readLengthPrefixedString();
      taskNote="none";
      value0      = (byte)in.readUnsignedByte();
      value1      = (byte)in.readUnsignedByte();
       int n=0;
      // Types 0 and 1 carry a count n, then n (short, byte) pairs stored flat in 2n slots, so n=2
      // fills slots 0 to 3. Type 3 carries a fixed byte, byte, short, short, byte group. Other
      // types read nothing more.
      if((taskType==0)||(taskType==1)){
     	   n=in.readUnsignedByte();       
         taskPara=new short[n*2];
         for(int i=0;i<n;i++){
             taskPara[i*2]=in.readShort();
             taskPara[i*2+1]=(short)in.readUnsignedByte();
          } 
      }
      else
         if(taskType==3){
               taskPara=new short[5];
               taskPara[0] =(short) in.readUnsignedByte();  
               taskPara[1] =(short) in.readUnsignedByte();
               taskPara[2] = in.readShort();  
               taskPara[3] = in.readShort(); 
               taskPara[4] = (short) in.readUnsignedByte();           
      }               
   }


/**
 * Expects the file to start with a short count followed by a table of 4-byte absolute offsets, one
 * per task index.
 */
public void load(String filename,int mid) throws Exception{
      
      int toff=0;
      this.missionId=mid;
      System.out.println( filename+" "+mid);
      ResourceReader in = new ResourceReader(filename);
      try{
         short tcnt=in.readShort();
         System.out.println( "tcnt:"+tcnt );
         in.skip(4*mid);             
         toff=in.readInt();
         System.out.println( "toff:"+toff );
         // offset table entries are 4 bytes each, after a 2-byte count
         toff=toff-(4*mid+2+4);     
         // By now 2 + 4*mid + 4 bytes have been read, so the absolute offset becomes a relative
         // skip; for mid 3 and offset 100, 18 bytes have been consumed and 82 are skipped.
         in.skip(toff);
         System.out.println( "toff:"+toff );
         readFrom(in,missionId);
      }finally{
         in.close();
         in=null;        
      }
      
}


public TaskRecord(){}


}
