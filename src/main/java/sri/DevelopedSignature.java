/*
 * Shows a small progress window, then signs one or more XML files listed in the command-line
 * arguments on two background threads. One thread moves the progress bar, and the other signs each
 * file with XAdESBESSignature.firmar. They share the instance counter procesados: the signing
 * thread increments it after each file, and the bar thread polls it until it reaches the file
 * count. When the signing loop finishes, it hides and disposes the window.
 */
package sri;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class DevelopedSignature {
    public static void main(String[] args) throws Exception{
        marco = new JFrame();
        marco.setVisible(true);
        marco.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        marco.setTitle("Firmanda Electrónica");
        Dimension pantalla  = Toolkit.getDefaultToolkit().getScreenSize();
        int height=pantalla.height;
        int width=pantalla.width;
        // The 400x200 size is kept, but the next call replaces this position by centering the
        // frame on the screen.
        marco.setBounds(width/2,height/2,400,200);
        marco.setLocationRelativeTo(null);    
        JLabel etiqueta = new JLabel("Espere...");
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(barraProgreso,BorderLayout.CENTER);
        panel.add(etiqueta,BorderLayout.SOUTH);
        marco.add(panel);
        // At least five arguments are required, otherwise an ArrayIndexOutOfBoundsException is
        // thrown after the window is already visible.
        pathSignature = args[0];
        passSignature = args[1];        
        xmlPath = args[2];
        pathOut=args[3];
        nameFileOut=args[4];
        new DevelopedSignature().xml_btnActionPerformed(); 
    }       

    void xml_btnActionPerformed () {
        // xmlPath contiene varias rutas de XML separadas por '|'
        String[] parts =xmlPath.split("\\|");
        procesados =0;
        // The bar's range becomes the number of paths, so "a.xml|b.xml" gives a maximum of 2.
        Runnable r=new barraprogress(parts.length,barraProgreso);
        Thread t=new Thread(r);
        t.start();
        Runnable v=new firmacomp(pathSignature,passSignature,xmlPath,pathOut,nameFileOut);
        Thread w=new Thread(v);
        w.start();       
    }  
    int procesados=0;
    static int totalcomp=100;
    int compr;
    static JProgressBar barr;
    /**
     * The bar starts with a maximum of 100, which the bar thread replaces with the file count
     * before polling.
     */
    public static JProgressBar barraProgreso = new JProgressBar(0,totalcomp);
    class barraprogress implements Runnable{        
        public barraprogress(int total, JProgressBar progressBar ){           
            // This writes the outer instance's compr and the static barr, which run() then reads.
            compr=total;
            barr=progressBar;
             
        }
            @Override
            public void run(){                
                try {                    
                    barr.setStringPainted(true); 
                    barr.setValue(0);
                    barr.setMaximum(compr);
                    // This polls every 150 ms until the signing thread has counted every file.
                    while(procesados<compr){
                        System.out.println("del bucle: "+procesados);
                        barr.setValue(procesados);
                        try {
                        Thread.sleep(150);
                        } catch (InterruptedException e) {
                        }                        
                    } 

                } catch (Exception e) {
                }

        }
    }
    static JFrame marco;
    static String pathSignature;
    static String passSignature;
    static String xmlPath;
    static String pathOut;
    static String nameFileOut;
    // firma completa
    class firmacomp implements Runnable{
        public firmacomp(String pathSignature,String passSignature,String xmlPath,String pathOut,String nameFileOut ){
            // This stores the arguments back into the shared static fields that run() reads.
            DevelopedSignature.pathSignature=pathSignature;
            DevelopedSignature.passSignature=passSignature;
            DevelopedSignature.xmlPath=xmlPath;
            DevelopedSignature.pathOut=pathOut;
            DevelopedSignature.nameFileOut=nameFileOut;            
        }
        @Override
        public void run(){    
            String[] parts = xmlPath.split("\\|");
            for(int x=0;x<parts.length;x++){
                // Each output is named after its input file, so "C:/in/factura.xml" is written as
                // "factura.xml" under pathOut.
                File f = new File(parts[x]);
                try {
                    XAdESBESSignature.firmar(parts[x],pathSignature,passSignature,pathOut,f.getName());        
                } catch (Exception e) {
                System.out.println("Error: "+e);
                JOptionPane.showMessageDialog(marco,"Error: "+e,"Error",JOptionPane.ERROR_MESSAGE);
                }                
                // The counter also advances after a failure, so the progress loop still ends.
                procesados++;
                System.out.println(procesados);
            }
            marco.setVisible(false);
            marco.dispose();
        }
    }
    // configuracion
    private void configuracion(String usuario,String año1, String año2){
        Preferences preferences = Preferences.userNodeForPackage(DevelopedSignature.class);

        String ruc = JOptionPane.showInputDialog("Ingrese ruc: ");
        String primerAño = JOptionPane.showInputDialog("Ingrese año1: ");
        String segundoAño = JOptionPane.showInputDialog("Ingrese año2: ");
        preferences.put("Usuario", ruc);
        preferences.put("año1", primerAño);
        preferences.put("año2", segundoAño);
    }

}  // fin principal
