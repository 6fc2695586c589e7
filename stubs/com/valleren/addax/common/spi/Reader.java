package com.valleren.addax.common.spi;

import com.valleren.addax.common.plugin.RecordSender;
import com.valleren.addax.common.util.Configuration;

import java.util.List;

/**
 * Stand-in for the host engine's reader plug-in type: a Job that checks and splits the settings,
 * and a Task that reads one slice.
 */
public abstract class Reader
{
    public abstract static class Plugin
    {
        private Configuration pluginJobConf;

        public Configuration getPluginJobConf()
        {
            return this.pluginJobConf;
        }

        public void setPluginJobConf(Configuration pluginJobConf)
        {
            this.pluginJobConf = pluginJobConf;
        }

        public abstract void init();

        public abstract void post();

        public abstract void destroy();
    }

    public abstract static class Job
            extends Plugin
    {
        public abstract void prepare();

        public abstract List<Configuration> split(int adviceNumber);
    }

    public abstract static class Task
            extends Plugin
    {
        public abstract void startRead(RecordSender recordSender);
    }
}
