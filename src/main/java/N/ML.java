/*
 * Runs the reader as a MIDlet: it builds a chapter list from numbered resources, opens chapters in
 * the BS canvas, and handles every command in one listener. The state field records which
 * secondary screen is showing, so a shared command such as Back or Search is routed to the right
 * handler. The settings form writes its values back into Config by item position, and the search
 * text box serves either a search of chapter titles or a search of book text, depending on state.
 */
package N;

import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener{
  public final boolean isColor   =true;
  public final boolean isLight   =false;
  public final boolean bPr=true;
  public final boolean bImg=true;
  private BS     book=new BS(this);
  public  String lastText="";
  private int    searchFlags=0;
  private Display display;
  private int  state=0;//0=main, 1=input search string, 2=info, 3=settings
  /**
   * This list and the commands below take their labels from Text during construction, so
   * Config.texts must be set up before ML is created.
   */
  public final List ChapterList=new List(Text(0),List.IMPLICIT);
  private final Command cmdRead    =new Command(Text(1),Command.OK,1);
  private final Command cmdSettings=new Command(Text(2),Command.SCREEN,2);
  private final Command cmdHelp    =new Command(Text(3),Command.SCREEN,3);
  private final Command cmdAbout   =new Command(Text(4),Command.SCREEN,4);
  private final Command cmdExit    =new Command(Text(5),Command.BACK,1);
  private final Command cmdSearch  =new Command(Text(6),Command.OK,2);
  private final Command cmdBack    =new Command(Text(7),Command.BACK,2);
  private final Command cmdInfo    =new Command(Text(12),Command.SCREEN,5);

  public ML(){
    display=Display.getDisplay(this);
  }
  public void startApp(){
    Displayable disp=display.getCurrent();
    // Setup runs only on the first start; when the app resumes, the screen that was current stays
    // in place.
    if(disp==null){
      boolean isAdded=false;
      try{
        // Resources "/1" upward are read until the first exception, so the list holds the unbroken
        // run of chapters starting at "/1", up to 255 of them.
        for(int i=1;i<=255;i++){
          String bookChapterName=book.ReadTitle("/"+Integer.toString(i));
          ChapterList.append(bookChapterName,null);
          // Read is offered only when at least one chapter title was loaded.
          if(!isAdded){
            isAdded=true;
            ChapterList.addCommand(cmdRead);
          }
        }
      }catch(Exception e){
      }
      ChapterList.addCommand(cmdExit);
      ChapterList.addCommand(cmdSettings);
      ChapterList.addCommand(cmdSearch);
      ChapterList.addCommand(cmdHelp);
      ChapterList.addCommand(cmdAbout);
      ChapterList.setCommandListener(this);
      if(isAdded)
        ChapterList.setSelectedIndex(book.chapter,true);
      disp=ChapterList;
      // the optional splash screen receives its references through equals()
      try{
        // When N.Splash cannot be loaded, the exception is swallowed and the list is shown
        // directly. Info is added only when the splash exists.
        Canvas splash=(Canvas)Class.forName("N.Splash").newInstance();
        splash.equals(this);
        splash.equals(ChapterList);
        ChapterList.addCommand(cmdInfo);
        disp=splash;
      }catch(Exception e){}
    }
    display.setCurrent(disp);
  }
  public void pauseApp(){
    book.autoScroll=0;
  }
  public void destroyApp(boolean unconditional){
    book.stop();
  }
  /**
   * MIDP does not call destroyApp after notifyDestroyed, so destroyApp is called here first to
   * stop the book.
   */
  void exitRequested(){
    destroyApp(false);
    notifyDestroyed();
  }
  public void commandAction(Command c,Displayable disp){
    if(disp==ChapterList){
      if(c==cmdRead||c==List.SELECT_COMMAND){
        display.setCurrent(book);
        // List indexes are zero-based but resources start at "/1", hence the +1.
        book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
      }else if(c==cmdExit)
        exitRequested();
      else if(c==cmdSettings){
        // The Back handler reads this form by item index: 0 size, 1 rotation, 2
        // bold/alignment/light, 3 autoscroll, 4 hyphenation, 5 and 6 colors, 7 brightness. Any
        // change to the order must match there. For example, the default flagsView 65 selects size
        // 1 and rotation (65>>3)&3=0.
        Form form=new Form(c.getLabel());
        ChoiceGroup choiceView=new ChoiceGroup(Text(18),Choice.EXCLUSIVE,
                                            new String[]{Text(19),Text(20),Text(21),Text(22)},null);
        form.append(choiceView);
        choiceView.setSelectedIndex(Config.flagsView&3,true);
        choiceView=new ChoiceGroup(null,Choice.EXCLUSIVE,
                                            new String[]{"0°","+90°","-90°"},null);
        form.append(choiceView);
        choiceView.setSelectedIndex((Config.flagsView>>3)&3,true);
        choiceView=new ChoiceGroup(null,Choice.MULTIPLE,
                                            new String[]{Text(23),Text(39),Text(24)},null);
        form.append(choiceView);
        choiceView.setSelectedIndex(0,(Config.flagsView&(1<<2))!=0);
        choiceView.setSelectedIndex(2,(Config.flagsLight&(1<<1))!=0);
        choiceView.setSelectedIndex(1,(Config.flagsView&(1<<7))!=0);
        choiceView=new ChoiceGroup(Text(25),Choice.MULTIPLE,
                                            new String[]{Text(26),Text(27),Text(28)},null);
        form.append(choiceView);
        choiceView.setSelectedIndex(0,(Config.flagsLight&(1<<0))!=0);
        choiceView.setSelectedIndex(1,Config.vibrate!=0);
        choiceView.setSelectedIndex(2,(Config.flagsMisc&(1<<2))!=0);
        choiceView=new ChoiceGroup(Text(29),Choice.EXCLUSIVE,
                                            new String[]{Text(30),Text(31)},null);
        form.append(choiceView);
        choiceView.setSelectedIndex(Config.scheme,true);
        form.append(new TextField(Text(32),Integer.toHexString(Config.colorFore).toUpperCase(),
                                            6,TextField.EMAILADDR));
        form.append(new TextField(null,Integer.toHexString(Config.colorBack).toUpperCase(),
                                            6,TextField.EMAILADDR));
        form.append(new TextField(Text(33),Integer.toString(Config.brightness),
                                            3,TextField.NUMERIC));
        display.setCurrent(form);
        form.addCommand(cmdBack);
        form.setCommandListener(this);
        state=3;
      }else if(c==cmdHelp||c==cmdAbout){
          Form form=new Form(c.getLabel());
          if(c==cmdAbout){
            form.append(Text(40)+Text(41).trim()+Text(42));
          }else
            form.append(Text(43));
          display.setCurrent(form);
          form.addCommand(cmdBack);
          form.setCommandListener(this);
      }else if(c==cmdInfo){
        try{
          Canvas splash=(Canvas)Class.forName("N.Splash").newInstance();
          splash.equals(null);
          splash.equals(this);
          splash.equals(ChapterList);
          display.setCurrent(splash);
        }catch(Exception e){}
      }else if(c==cmdSearch){
        searchDialog();
        // This overrides the state 1 set by searchDialog, so the box's Search command reaches the
        // chapter-title search below rather than the book-text search.
        state=0;
      }
    }else{//!=ChapterList
      // State 1 means the box was opened for book text. Any command other than Search just returns
      // to the reader.
      if(state==1){
        state=0;
        if(c==cmdSearch){
          TextBox box=(TextBox)disp;
          lastText=box.getString();
          // The constraints are remembered so the next dialog reopens in the same input mode.
          searchFlags=box.getConstraints();
          box.setString(Text(10));
          display.setCurrent(book);
          // An empty query returns to the reader without searching.
          if(lastText.length()>0)book.findText(lastText);
        }else
          display.setCurrent(book);
      }else if(c==cmdBack){
        if(state==2)display.setCurrent(book);
        else{
          if(state==3){
            Form form=(Form)disp;
            ChoiceGroup choiceView=(ChoiceGroup)form.get(0);
            ChoiceGroup choiceFlags=(ChoiceGroup)form.get(2);
            ChoiceGroup choiceAutoScroll=(ChoiceGroup)form.get(3);
            ChoiceGroup choiceScheme=(ChoiceGroup)form.get(4);
            // Example: size 2, bold, rotation +90° and alignment give 2+4 | 8 | 128 = 142, which
            // is stored as the byte -114.
            Config.flagsView=(byte)((choiceView.getSelectedIndex()&3)+(choiceFlags.isSelected(0)?(1<<2):0));
            choiceView=(ChoiceGroup)form.get(1);
            Config.flagsView|=(choiceView.getSelectedIndex()<<3)|(choiceFlags.isSelected(1)?(1<<7):0);
            Config.flagsLight=(byte)((choiceAutoScroll.isSelected(0)?(1<<0):0)+(choiceFlags.isSelected(2)?(1<<1):0));
            Config.vibrate=(byte)(choiceAutoScroll.isSelected(1)?1:0);
            // Only bit 2 of flagsMisc is touched, so bit 5 and the other bits keep their values.
            if(choiceAutoScroll.isSelected(2))Config.flagsMisc|=(1<<2);else Config.flagsMisc&=~(1<<2);
            Config.scheme=(byte)choiceScheme.getSelectedIndex();
            // The three fields are parsed in order, and the first bad number stops the rest. For
            // example, an invalid background leaves the new foreground stored but background and
            // brightness unchanged.
            try{
              Config.colorFore=Integer.parseInt(((TextField)form.get(5)).getString(),16);
              Config.colorBack=Integer.parseInt(((TextField)form.get(6)).getString(),16);
              Config.brightness =(byte)Integer.parseInt(((TextField)form.get(7)).getString());
            }catch(NumberFormatException e){
            }
          }
          display.setCurrent(ChapterList);
        }
      }else if(c==cmdSearch){
        lastText=((TextBox)disp).getString();
        int LastTextLen=lastText.length();
        String txtUp="";
        // The query is upper-cased once; each title character is upper-cased as it is compared, so
        // the match ignores case.
        for(int i=0;i<LastTextLen;i++)txtUp+=book.CharUpperCase(lastText.charAt(i));
        boolean found=false;
        // The scan stops at the first title that contains the query, and that chapter is selected.
        // An empty query skips the loop and reports not found.
        for(int j=0;j<ChapterList.size()&&!found&&LastTextLen>0;j++){
          String str=ChapterList.getString(j);
          int len=str.length();
          // The bound len-LastTextLen keeps i+k inside the title.
          for(int i=0;i<=(len-LastTextLen)&&!found;i++){
            found=(book.CharUpperCase(str.charAt(i))==txtUp.charAt(0));
            if(found)
              for(int k=1;k<LastTextLen&&found;k++)
                found=(book.CharUpperCase(str.charAt(i+k))==txtUp.charAt(k));
          }
          if(found)ChapterList.setSelectedIndex(j,true);
        }
        if(!found)
          display.setCurrent(new Alert(null,Text(11),null,AlertType.INFO),ChapterList);
        else
          display.setCurrent(ChapterList);
      }
      // Every path away from the chapter list ends in state 0.
      state=0;
    }
  }
  public void searchDialog(){
    // The box opens with the previous query and input mode, up to 100 characters.
    TextBox box=new TextBox(cmdSearch.getLabel(),lastText,100,searchFlags);
    display.setCurrent(box);
    box.addCommand(cmdSearch);
    box.addCommand(cmdBack);
    box.setCommandListener(this);
    state=1;
  }
  public void Next(){
    // c is the zero-based index of the next chapter, so its resource number is c+1. For example,
    // selected index 2 ("/3") leads to c=3, and "/4" is shown.
    int c=ChapterList.getSelectedIndex()+1;
    if(c<ChapterList.size()){
      book.stop();
      ChapterList.setSelectedIndex(c,true);
      book.ShowBook(Integer.toString(c+1));
    }else
      exitRequested();
  }
  public void InfoDialog(int line,int lineCount,int textLength,int msPerPage,
                                int linesPerPage,int bookSize,int bookPos){
    Form form=new Form(Text(12));
    // currentTimeMillis counts UTC milliseconds; the raw offset, which excludes daylight saving,
    // is added unless flagsMisc bit 5 is set. Dividing by 60000 and taking %1440 gives the minute
    // of the day; for example, 754 prints as 12:54, with minutes split into tens and ones so they
    // always show two digits.
    long minutes=(System.currentTimeMillis()+(((Config.flagsMisc&(1<<5))!=0)?0:TimeZone.getDefault().getRawOffset()))/60000%(24*60);
    // linesPerPage must be nonzero or this division throws. The result is in seconds and is shown
    // as h:m:s.
    long secondsLeft=msPerPage*(lineCount-line)/linesPerPage/1000;
    // Line percentage is line*100/(lineCount-1), e.g. line 5 of 11 gives 50. The first characters
    // of entries 15 and 37 ('%' and 'b') serve as unit marks. When bookSize is 0 they are skipped.
    form.append(Text(13)+  (minutes/60)+":"+(minutes%60)/10+((minutes%60)%10)+
                Text(14)+line+" ("+(lineCount>1?(line*100/(lineCount-1)):0)
                      +(bookSize>0?(Text(15).charAt(0)+"/"+(bookPos*100/bookSize)):"")+Text(15)+
                        lineCount+" ("+(textLength)+(bookSize>0?(Text(37).charAt(0)+"/"+bookSize):"")+Text(37)+
                secondsLeft/3600+":"+secondsLeft%3600/60+":"+secondsLeft%60+"\n"+
                Text(25)+":\n  "+msPerPage+" ms"
      );
    display.setCurrent(form);
    form.addCommand(cmdBack);
    form.setCommandListener(this);
    state=2;
  }
  /**
   * The loop steps past i separators, and the text between the i-th and the (i+1)-th separator is
   * returned. For example, Text(1) starts just after the first '|' and ends at the second one. A
   * negative index or an index past the last separator returns "".
   */
  public static String Text(int i){
    int start=0;
    int p=-1;
    for(;i>=0;i--){
      start=p+1;
      if((p=Config.texts.indexOf('|',start))==-1)
        break;
    }
    if(p==-1)
      return "";
    return Config.texts.substring(start,p);
  }
}
