/*
 * Copies chosen comma-separated columns from standard input to standard output, writing one output
 * line for each input line. The column numbers come from the arguments. They count from 1 and are
 * used in the order given. With no arguments, only a usage text is printed and no input is read.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

//*****************************************************************************
// public class ConvertCSV ............................................ main line
//   This program does not read/write files.
//   It reads from STDIN and writes to STDOUT instead, in order to support
//   conversion with as few as possible intermediate files.
//*****************************************************************************
public class ConvertCSV{
  public static void main (String args[]) throws IOException{

    //predefined:
    String inputFileName ="C:\\someuser\\problematic_data\\sampleset\\sound1.csv";
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));;
    String outputFileName="C:\\someuser\\problematic_data\\sampleset\\sound1out.csv";
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(System.out));

    // The usage text goes to System.out directly, not through bw, so it is printed even though
    // nothing is read.
    if(args.length==0){
      System.out.println("ConvertCSV extracts selected columns from Comma Separated Values.");
      System.out.println("  The program does not read/write files.");
      System.out.println("  It reads from STDIN and writes to STDOUT instead, in order to support");
      System.out.println("  conversion with as few as possible intermediate files.");
      System.out.println("Usage      : java ConvertCSV <list_of_column_numbers to keep>");
      System.out.println("Definition : The first column is 1.");
      System.out.println("Examples   : java ConvertCSV 3 5 7 < inputfile.csv > outputfile.csv");
      System.out.println("             type inputfile.csv | ConvertCSV 3 5 7 > outputfile.csv");
      System.out.println("             type inputfile.csv | ConvertCSV 3 5 7");
      System.out.println("The first two examples are equivalent and have the same effect.");
      System.out.println("The last example prints the output to the screen.");
    }else{
      String line = br.readLine();
      java.util.List<Integer> selection = new ArrayList<>();
      for(String arg: args){
        // A non-numeric argument throws NumberFormatException before any output is written.
        // Argument order and duplicates are kept: arguments 3 1 3 on the line "a,b,c" give
        // "c,a,c".
        selection.add(Integer.parseInt(arg));
      }
      while(line!=null){
        // split(",") ignores quoting and drops trailing empty fields, so "a,,b,," gives
        // ["a","","b"] and column 4 of that line is treated as absent.
        String[] columns = line.split(",");
        // The variable line is reused to build the output line; the next input line is read only
        // after this one is written.
        line="";
        for(Integer col:selection){
          // Numbers outside 1..columns.length are skipped silently, so a short line gives fewer
          // fields, and an empty line is written when no selected column exists.
          if(col>=1 && col<=columns.length){
            line += (line.length()>0?",":"")+columns[col-1];  // first column of file is 1, java-array starts at 0
          }
        }
        bw.write(line); bw.newLine();
        line = br.readLine();
      }
      // flush pushes the buffered text to standard output before both streams are closed.
      bw.flush();
      bw.close()   ; br.close();
      bw=null      ; br=null;
    }

  }
}
